package ch.ellevio.notification.gcm;

import android.content.Context;

/**
 * Singleton that reads the notification settings from the host app's resources by name, so this
 * package needs no compile-time link to the app's R class. Every value is read once, on the first
 * getInstance call.
 */
public class IDsLoader
{
	private static IDsLoader instance = null;
	private Context context = null; 
	
	private String appName      = "";
	private String registerUrl  = "";
	private String idArticleUrl = "";
	private String completeTextUrl = "";
	private String notificationActivityClass = "";
	private String mainActivityClass = "";
	
	/**
	 * These ids stay 0 when the named layout or drawable is absent, because getIdentifier returns
	 * 0 rather than throwing.
	 */
	private int customNotificationID = 0;
	private int notifIconID = 0;
	private int lolipop_icon = 0;
	private int lolipop_backMenuColor_red = 0;
	private int lolipop_backMenuColor_green = 0;
	private int lolipop_backMenuColor_blue = 0;
	private String senderID = "";
	
	
	/**
	 * The context is stored before getRessource runs, because every lookup uses it.
	 */
	private IDsLoader(Context context)
	{ 
		this.context = context;
		this.getRessource();
	}
	/**
	 * Only the context of the first call is kept, and the resources are read from it. Context
	 * arguments on later calls are ignored.
	 */
	public static IDsLoader getInstance(Context context)
	{ 
		if(instance == null) instance = new IDsLoader(context);
		return instance; 
	}
	
	/**
	 * Each string or integer resource looked up here must exist in the app's package.
	 * getIdentifier returns 0 for a missing name, getString or getInteger then throw
	 * Resources.NotFoundException, and the instance is never created.
	 */
	private void getRessource()
	{ 
		// => Défini le nom de l'application
		int idTemp = context.getResources().getIdentifier("app_name", "string", context.getPackageName());   
		appName    = context.getResources().getString(idTemp);
		
		// => Défini l'url qui permet de s'enregistrer au serveur
		idTemp = context.getResources().getIdentifier("registerUrl", "string", context.getPackageName());
		registerUrl = context.getResources().getString(idTemp);
		
		// => Défini l'url qui permet d'obtenir les infos d'un article
		idTemp = context.getResources().getIdentifier("idArticleUrl", "string", context.getPackageName());
		idArticleUrl = context.getResources().getString(idTemp);
		
		// => Défini l'url qui permet d'obtenir le texte complet d'une notification
		idTemp = context.getResources().getIdentifier("completeTextUrl", "string", context.getPackageName());
		completeTextUrl = context.getResources().getString(idTemp);
		
		// => Défini la classe qui gère une notification
		idTemp = context.getResources().getIdentifier("notificationApplicationClass", "string", context.getPackageName());
		notificationActivityClass = context.getResources().getString(idTemp);
		
		// => Défini la classe qui gère l'application
		idTemp = context.getResources().getIdentifier("mainApplicationClass", "string", context.getPackageName());
		mainActivityClass = context.getResources().getString(idTemp);
		
		// => Défini l'identifiant de la vue XML personalisée si celle-ci existe
		customNotificationID = context.getResources().getIdentifier("custom_notification", "layout", context.getPackageName());
		
		// => Défini l'identifiant de l'icone qui s'affiche dans la barre de notification
		notifIconID = context.getResources().getIdentifier(CommonUtilities.NOTIF_ICON, "drawable", context.getPackageName());
		
		// => Défini l'identifiant de l'icone pour les versions 5+
		idTemp = context.getResources().getIdentifier("lolipop_notif_icon", "string", context.getPackageName());   
		// This is a two-step lookup. The string resource holds a drawable name, and that name is
		// resolved to a drawable id. If the drawable is missing the id is 0 and nothing throws,
		// but the string itself must exist.
		lolipop_icon = context.getResources().getIdentifier(context.getString(idTemp), "drawable", context.getPackageName());
		
		// => Défini la couleur du menu à gauche des notifications pour les versions 5+
		idTemp = context.getResources().getIdentifier("lolipop_backcolor_red", "integer", context.getPackageName());   
		lolipop_backMenuColor_red = context.getResources().getInteger(idTemp);
		
		idTemp = context.getResources().getIdentifier("lolipop_backcolor_green", "integer", context.getPackageName());   
		lolipop_backMenuColor_green = context.getResources().getInteger(idTemp);
		
		idTemp = context.getResources().getIdentifier("lolipop_backcolor_blue", "integer", context.getPackageName());   
		lolipop_backMenuColor_blue = context.getResources().getInteger(idTemp);
		
		// => Défini l'identification de l'émetteur d'un message gcm
		idTemp = context.getResources().getIdentifier("sender_id", "string", context.getPackageName());   
		senderID = context.getResources().getString(idTemp);
	}
	
	public String getAppName()       { return appName;      }
	
	public String getRegisterUrl()   { return registerUrl;  }
	
	public String getIdArticleUrl()  { return idArticleUrl; }
	
	public String getCompleteTextUrl(){ return completeTextUrl; }
	
	public String getNotificationActivityClass(){ return notificationActivityClass; }
	
	public String getMainActivityClass(){ return mainActivityClass; }
	
	public int getCustomNotificationID(){ return customNotificationID; }
	
	public int getNotifIconID(){ return notifIconID; }
	
	public int getLolipopNotifIconIconID(){ return lolipop_icon; }
	
	public int getLolipopBackColor_Red(){ return lolipop_backMenuColor_red; }
	public int getLolipopBackColor_Green(){ return lolipop_backMenuColor_green; }
	public int getLolipopBackColor_Blue(){ return lolipop_backMenuColor_blue; }
	
	public String getSenderID(){ return senderID; }
}
