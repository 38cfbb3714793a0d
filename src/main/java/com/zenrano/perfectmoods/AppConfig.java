package com.zenrano.perfectmoods;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Classe de configuration de l'application
 * 
 * Structure (c'est un tableau associatif clé/valeur):
 *     AppConfig.properties[nomcle]
 * 
 * De plus, cette classe télécharge les ressources (images) dans le stockage interne de l'application.
 * Celles-ci sont ensuite accessibles via AppConfig.images.
 */
public class AppConfig {

	// Contexte original qui a créé la configuration
	private Context context;
	// Config properties:
	public Map<String, Object> properties;
	// Images (type Drawable)
	public Map<String, Drawable> images;
	// Accès global
	private static AppConfig config = null;
	// Nom du fichier de configuration
	private final static String filename = "configuration.json";

	/**
	 * Accéder à l'instance de configuration
	 * @Params c Context de l'appelant
	 * @return AppConfig l'instance unique de la classe de configuration
	 */
	public static AppConfig getInstance(Context c){
		// Lazily created singleton, not synchronized; the application context is kept so no
		// activity is retained by the static field.
		if(config == null) {
			config = new AppConfig(c.getApplicationContext());
		}

		return config;
	}

	/**
	 * Charge une configuration existante
	 * Charge aussi les images (logo, etc.)
	 * @Params c Context de l'instance de configuration
	 */
	private AppConfig(Context c){

		this.context = c;
		this.properties = null;
		this.images = null;

		try{
			this.properties = new HashMap<>();
			FileInputStream fis = this.context.openFileInput(filename);
			StringBuffer sb = new StringBuffer("");

			// Reads the whole file in one call sized by available(), which assumes the local file
			// is returned in full at once.
			byte[] buffer = new byte[fis.available()];
			fis.read(buffer);
			fis.close();
			String bufferString = new String(buffer, "UTF-8");
			Type type = new TypeToken<Map<String, Object>>(){}.getType();
			this.properties = new Gson().fromJson(bufferString, type);
			// Only reached when parsing succeeded, so images are loaded only for a valid stored
			// configuration.
			this.loadResources();

		} catch (Exception e){
			// A missing or unreadable file leaves properties null; callers must check for null
			// before use.
			this.properties = null;
		}
	}

	/**
	 * Enregistre une configuration JSON dans un fichier interne
	 * @Params str Contenu JSON de la configuration
	 * @return boolean configuration valide et chargée
	 */
	public boolean storePlist(String str){

		try{

			Type type = new TypeToken<Map<String, Object>>(){}.getType();
			Map<String, Object> new_properties = new Gson().fromJson(str, type);

			// A configuration counts as valid only with an idapplications key and a non-empty
			// onglets list; otherwise false is returned and the stored file and the in-memory
			// properties stay as they were.
			if(new_properties.containsKey("idapplications") &&  new_properties.containsKey("onglets")
                    &&  new_properties.get("onglets") instanceof List
                    &&  ((List) new_properties.get("onglets")).size() > 0){

				// A missing images list throws here and ends in the catch block below, making the
				// update fail.
				Map<String, Object> new_images = this.addKeyToImages((List) new_properties.get("images"));

				if(this.properties != null) {
					Map<String, Object> old_images = this.addKeyToImages((List) this.properties.get("images"));
					// Old files are deleted only when their key disappeared or their nom changed,
					// so unchanged images are not downloaded again.
					this.deleteOldImages(old_images, new_images);
				}

				// Written only once validated, so an invalid payload leaves the stored file as it was.
				FileOutputStream fos = this.context.openFileOutput(filename, Context.MODE_PRIVATE);
				fos.write(str.getBytes());
				fos.close();

				this.properties =  new_properties;

				/* Download new images */
				List<String> file_list = Arrays.asList(this.context.fileList());
				Map<String, String> image;

				for (Map.Entry<String, Object> entry : new_images.entrySet()) {
				    image = (Map<String, String>) entry.getValue();
					String nom = image.get("nom");
					String url = image.get("url");
				    // The check looks for nom plus ".png" while storeImage writes the file under
				    // nom alone, so this test and the one in loadResources look for different
				    // names.
				    if(!file_list.contains(nom + ".png")){
						this.storeImage(nom, url);
					}
				}
				this.loadResources();

				return true;
			}

		}catch (Exception e){
			 e.printStackTrace();
			/* Delete last update date */
			SharedPreferences settings = this.context.getSharedPreferences("radiokingpreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("date_derniere_maj_phone");
			editor.commit();
		}

		return false;
	}

	/**
	 * Index the images of the list by their "key" entry
	 * @Params list Images list from the configuration
	 */
    private Map<String, Object> addKeyToImages(List list) {
		Map<String, Object> new_images;
		new_images = new HashMap<>();
		for (Object image : list){
			if(image instanceof Map){
				((Map) new_images).put(((Map) image).get("key"), image);
			}
		}
		return new_images;
    }

	/**
	 * Delete image
	 * @Params name Nom du fichier
	 * @return boolean supprimé
	 */
	private boolean deleteImage(String name){

		File f = this.context.getFileStreamPath(name);

		if(!f.exists()){
			return false;
		}

		return f.delete();
	}

	/**
	 * Télécharge une image et l'enregistre en PNG
	 * @Params name Nom du fichier
	 * @Params url URL de l'image à charger
	 * @return boolean chargement réussi
	 */
	private boolean storeImage(String name, String url){
		try {

			// Fetched synchronously, so this must not run on the main thread; an undecodable
			// response gives a null bitmap and returns false before any file is written.
			InputStream is = (InputStream) new URL(url).getContent();

			Bitmap image = BitmapFactory.decodeStream(is);
			is.close();
			if (image == null) {
				return false;
			}

			FileOutputStream fos = this.context.openFileOutput(name, Context.MODE_PRIVATE);

			try {
				// PNG is lossless, so the quality argument of 100 has no effect.
				image.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} finally {
				fos.close();
			}

			return true;

		} catch (Exception e) {

			e.printStackTrace();

			return false;
		}

	}

	/**
	 * Charger les ressources (images)
	 */
	private void loadResources(){

		// Rebuilt from scratch, so images only holds files that exist now; it is keyed by nom, not
		// by key.
		this.images = new HashMap<>();

		/* Get file list */
		List<String> list = Arrays.asList(this.context.fileList());
		Map<String, Object> new_images = this.addKeyToImages((List) this.properties.get("images"));

		for (Map.Entry<String, Object> entry : new_images.entrySet()) {
			String nom = (String) ((Map) entry.getValue()).get("nom");
			// Images that were never downloaded are skipped silently and are simply absent from
			// the map.
			if(list.contains(nom)){
				try{

					File filePath = this.context.getFileStreamPath(nom);
					FileInputStream fi = new FileInputStream(filePath);
					Bitmap bitmapImage = BitmapFactory.decodeStream(fi);

					this.images.put(nom, new BitmapDrawable(this.context.getResources(), bitmapImage));
					fi.close();

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Delete old images that are missing or renamed in the new images
	 * @Params old_images Current images
	 * @Params new_images New images
	 */
	private void deleteOldImages(Map<String, Object> old_images, Map<String, Object> new_images){

		for (Map.Entry<String, Object> entry : old_images.entrySet()) {

			String cle = entry.getKey();
			String nom = (String) ((Map) entry.getValue()).get("nom");

			Map<String, String> new_image = (Map<String, String>) new_images.get(cle);

			// A new entry without nom throws a NullPointerException here.
			if(new_image == null || !new_image.get("nom").equals(nom)){
				this.deleteImage(nom);
			}
		}
	}

	/**
	 * Trouver le premier onglet de la configuration
	 * 
	 * @return MenuItem
	 */
	public MenuItem getFirstOnglet(){

		// Reads the static instance rather than this one and assumes onglets is non-empty, which
		// storePlist guarantees only for configurations it accepted.
		List<Map<String, Object>> onglets_conf = (List<Map<String, Object>>) config.properties.get("onglets");
		Map<String, Object> first_onglet = onglets_conf.get(0);

		Map<String, String> configuration = new HashMap<>();

		String titre = (String) first_onglet.get("titre");
		String icon = (String) first_onglet.get("icon");
		String type = (String) first_onglet.get("type");

        for (Map.Entry<String, Object> entry : first_onglet.entrySet())
        {
			String cle = entry.getKey();
			// The flux entry is left out and every other value is stringified, so numbers come out
			// in Gson's double form, such as "3.0".
			if(!cle.equals("flux")) {
				String valeur = String.valueOf(entry.getValue());

				configuration.put(cle, valeur);
			}
        }

		// The first tab always gets index 0.
		return new MenuItem(0, titre,icon, type, configuration);
	}
}
