/*
 * Lists the user's alarms, kept as JSON strings in the "reveils" shared preferences, and lets the
 * user add, edit, switch on or off and delete them through a dialog. Each alarm sits under the key
 * "reveil" plus its index, and "count" holds how many there are; loadListeReveils reads indexes 0
 * to count-1 into ReveilItem objects and hands them to a fresh ItemAdapter. The add and edit
 * dialogs share one layout, and initDialog must run on each newly inflated view before the rest of
 * the dialog code, because it fills the shared button, text and time picker fields. Saving goes
 * through addReveil, which writes and then reloads the list, while deleting shifts later keys down
 * so the indexes stay contiguous.
 */
package com.zenrano.perfectmoods;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AndroidAnnotations generates the ListeReveilsActivity_ subclass that binds this layout and
 * injects the annotated views, extras and system service below.
 */
@EActivity(R.layout.activity_liste_reveils)
public class ListeReveilsActivity extends BaseOtherActivity {
	@ViewById
	protected ListView liste;
	@ViewById
	protected TextView txtNoReveil;
	/**
	 * These extras style the header in init and are handed back unchanged to the radio screen in
	 * btn_retour.
	 */
	@Extra
	protected String headerTextColor, headerColor, titre;
	@Extra
	protected int idonglet;
	@SystemService
	protected LayoutInflater layoutInflaterService;

	/**
	 * initDialog reassigns these each time a dialog is built, so listeners created for a dialog
	 * read whichever views were inflated most recently.
	 */
	private Button cancelReveil, saveReveil, deleteReveil,
			btn_lundi, btn_mardi, btn_mercredi, btn_jeudi, btn_vendredi, btn_samedi, btn_dimanche;
	private EditText nomAlarme;
	private TimePicker heure_reveil;
	/**
	 * Replaced by a new instance on every loadListeReveils call, which drops the previous rows.
	 */
	private ItemAdapter itemsAdapter;
	/**
	 * Holds "count" and the JSON strings under "reveil0" up to "reveil" plus count-1.
	 */
	private SharedPreferences prefs;

	@Override
	protected void shareOnFacebook() {
	}

	@Override
	@Click
	protected void btn_retour() {
		// Forwards every incoming extra plus the header colours and title so the radio screen can
		// rebuild its header, then finish takes this screen off the back stack.
		Intent act = new Intent(this, RadioReveilActivity_.class);
		act.putExtras(getIntent());
		act.putExtra("headerColor", headerColor);
		act.putExtra("headerTextColor", headerTextColor);
		act.putExtra("titre", titre);
		startActivity(act);
		finish();
	}

	@Override
	protected void init() {

		super.initHeader(headerColor, headerTextColor, titre, false);
		super.addAjoutReveilButton();
		ImageButton ajoutBtn;
		ajoutBtn = (ImageButton) findViewById(R.id.btn_ajoutreveil);
		prefs = getSharedPreferences("reveils", Context.MODE_PRIVATE);
		// An empty adapter is attached first so the list has one even when no alarm is stored.
		itemsAdapter = new ItemAdapter();
		liste.setAdapter(itemsAdapter);
		ajoutBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showAjoutReveil();
			}
		});

		try {
			int count;
			// With a count of 0 nothing is parsed and the empty-state text is shown; a parse error
			// in a stored alarm is only logged.
			count = prefs.getInt("count", 0);
			if (count > 0) {
				loadListeReveils();
			}
			else {
				txtNoReveil.setVisibility(View.VISIBLE);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the add dialog from the shared layout, preselects today's weekday and saves through
	 * addReveil with an empty key.
	 */
	private void showAjoutReveil() {
		final View view = layoutInflaterService.inflate(
				R.layout.dialog_reveil, null);
		initDialog(view);
		Button btn_enregistrerreveil = (Button) view
				.findViewById(R.id.btn_enregistrereveil);
		btn_enregistrerreveil
				.setText(getString(R.string.add));
		final Calendar c = Calendar.getInstance();
		// DAY_OF_WEEK runs from SUNDAY to SATURDAY; only today's button gets tag 1 and the grey
		// selected look, so on a Wednesday btn_mercredi starts selected.
		int jourSemaine = c.get(Calendar.DAY_OF_WEEK);
		switch (jourSemaine) {
		case Calendar.SUNDAY:
		
			btn_dimanche.setTag(1);
			btn_dimanche.setBackgroundColor(Color.parseColor("#cccccc"));
			break;
		case Calendar.MONDAY:
			
			btn_lundi.setTag(1);
			btn_lundi.setBackgroundColor(Color.parseColor("#cccccc"));
			break;
		case Calendar.TUESDAY:
			
			btn_mardi.setTag(1);
			btn_mardi.setBackgroundColor(Color.parseColor("#cccccc"));
			break;
		case Calendar.WEDNESDAY:
			
			btn_mercredi.setTag(1);
			btn_mercredi.setBackgroundColor(Color.parseColor("#cccccc"));
			break;
		case Calendar.THURSDAY:
			
			btn_jeudi.setTag(1);
			btn_jeudi.setBackgroundColor(Color.parseColor("#cccccc"));
			break;
		case Calendar.FRIDAY:
			
			btn_vendredi.setTag(1);
			btn_vendredi.setBackgroundColor(Color.parseColor("#cccccc"));
			break;
		case Calendar.SATURDAY:
			
			btn_samedi.setTag(1);
			btn_samedi.setBackgroundColor(Color.parseColor("#cccccc"));
			break;

		}
		final Dialog dialogReveil = new Dialog(this);

		dialogReveil.setContentView(view);

		saveReveil.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Hour and minute are zero-padded, so 7 h 5 min becomes "07:05", the form that
				// showModifReveil later splits on ":".
				String heure_tp = "", min_tp, date;
				heure_tp = heure_reveil.getCurrentHour().toString();
				if (heure_reveil.getCurrentHour() < 10)
					heure_tp = "0" + heure_tp;
				min_tp = heure_reveil.getCurrentMinute().toString();
				if (heure_reveil.getCurrentMinute() < 10)
					min_tp = "0" + min_tp;
				date = heure_tp + ":" + min_tp;
				// Sunday comes first so that this order lines up with JSON keys "1" to "7" in
				// addReveil and loadListeReveils.
				String[] jours = { btn_dimanche.getTag().toString(),
						btn_lundi.getTag().toString(),
						btn_mardi.getTag().toString(),
						btn_mercredi.getTag().toString(),
						btn_jeudi.getTag().toString(),
						btn_vendredi.getTag().toString(),
						btn_samedi.getTag().toString(), };

				// An empty name field falls back to the generic R.string.alarm text.
				String str_nomAlarme = getString(R.string.alarm);
				if (nomAlarme.getText().length() > 0) {
					str_nomAlarme = nomAlarme.getText().toString();
				}
				try {
					addReveil(str_nomAlarme, date, jours, "");
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				// The dialog closes and the toast shows even when addReveil threw and was only
				// logged.
				dialogReveil.dismiss();
				showToast("add");
				txtNoReveil.setVisibility(View.GONE);
			}
		});

		cancelReveil.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogReveil.dismiss();
			}
		});

		// The dialog is pinned to the top of the screen with a transparent window background, so
		// only the inflated layout is drawn.
		Window window = dialogReveil.getWindow();

		final WindowManager.LayoutParams wlp = window.getAttributes();

		wlp.gravity = Gravity.TOP;
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		window.setAttributes(wlp);
		dialogReveil.show();

	}

	/**
	 * Builds the alarm's JSON and stores it, then reloads the list. A new alarm is always created
	 * active ("0" = "1"); an edited one keeps its stored flag.
	 */
	private void addReveil(String nom, String heure, String[] jours, String key) throws JSONException {
		// keys: "0" = active flag, "1".."7" = days from Sunday to Saturday, "8" = name, "9" = time
		String reveil[] = { key == "" ? "1" : new JSONObject(prefs.getString(key, "")).getString("0"), jours[0], jours[1], jours[2], jours[3],
				jours[4], jours[5], jours[6], nom, heure };
		// The array position becomes the JSON key, so the active flag lands under "0", Sunday to
		// Saturday under "1" to "7", the name under "8" and a time such as "07:05" under "9".
		int index = 0;
		final JSONObject json = new JSONObject();
		for (String i : reveil) {
			json.put(String.valueOf(index), i);
			index++;
		}
		Editor editor = prefs.edit();
		int count;
		// A new alarm is appended at the current count and the count is then raised, so with count
		// 3 it is stored as "reveil3" and count becomes 4; an edited alarm is rewritten under its
		// own key and the count stays the same.
		if (key == "") {
			count = prefs.getInt("count", 0);
			editor.putString("reveil" + String.valueOf(count),
					json.toString());
			count++;
			editor.putInt("count", count);
		}
		else {
			editor.remove(key);
			editor.putString(key, json.toString());
		}
		// commit writes synchronously, so the reload just below already reads the new value.
		editor.commit();
		try {
			loadListeReveils();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		int intest = 1;
		String test = "reveil0";
		String testcurrent = prefs.getString(test, "");
		while (!testcurrent.equals("")) {
			test = "reveil" + String.valueOf(intest);
			testcurrent = prefs.getString(test, "");
			intest++;
		}
	}

	/**
	 * Rebuilds the list from storage by creating a new adapter and reading keys 0 to count-1 in
	 * order. A missing key yields "", which JSONObject rejects with a JSONException, so the
	 * remaining alarms are not loaded and the caller only logs the error.
	 */
	public void loadListeReveils() throws JSONException {
		List<ReveilItem> itemslocal = new ArrayList<ReveilItem>();
		itemsAdapter = new ItemAdapter();
		liste.setAdapter(itemsAdapter);
		int count = prefs.getInt("count", 0);
		for (int i = 0; i < count; i++) {
			String key = "reveil" + String.valueOf(i);
			String current = prefs.getString(key, "");
			JSONObject json = new JSONObject(current);
			// getInt also accepts the "0" or "1" strings that addReveil stores, which turns the
			// day flags back into ints.
			int[] jours = { json.getInt("1"), json.getInt("2"),
					json.getInt("3"), json.getInt("4"), json.getInt("5"),
					json.getInt("6"), json.getInt("7") };

			// The index i is kept in the item because rows later rebuild the storage key from
			// their position.
			ReveilItem reveil = new ReveilItem(i, json.getString("9"),
					json.getString("8"), json.getInt("0"), jours);
			itemslocal.add(reveil);
		}
		if (itemslocal.size() > 0) {
			itemsAdapter.addItems(itemslocal);
			itemsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Binds the fields to the views of the given dialog layout, switches the picker to 24-hour
	 * mode and wires the day toggles and the Enter key handling.
	 */
	public void initDialog(View view) {
		saveReveil = (Button) view.findViewById(R.id.btn_enregistrereveil);
		deleteReveil = (Button) view.findViewById(R.id.btn_deletereveil);
		cancelReveil = (Button) view.findViewById(R.id.btn_annuler);
		nomAlarme = (EditText) view.findViewById(R.id.nomAlarme);

		btn_lundi = (Button) view.findViewById(R.id.setlundi);
		btn_mardi = (Button) view.findViewById(R.id.setmardi);
		btn_mercredi = (Button) view.findViewById(R.id.setmercredi);
		btn_jeudi = (Button) view.findViewById(R.id.setjeudi);
		btn_vendredi = (Button) view.findViewById(R.id.setvendredi);
		btn_samedi = (Button) view.findViewById(R.id.setsamedi);
		btn_dimanche = (Button) view.findViewById(R.id.setdimanche);

		heure_reveil = (TimePicker) view.findViewById(R.id.heure_reveil);

		heure_reveil.setIs24HourView(true);
		// A day button's tag marks it: 1 means selected and grey, 0 means not selected with the
		// default drawable, and each tap flips between the two.
		OnClickListener cocherjour = new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (view.getTag().equals(1)) {
					view.setTag(0);
					view.setBackgroundResource(R.drawable.btn_jours);
				}
				else {
					view.setTag(1);
					view.setBackgroundColor(Color.parseColor("#cccccc"));
				}

			}
		};
		// Enter on key-down hides the keyboard and consumes the event, while every other key is
		// left to the field.
		nomAlarme.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						final InputMethodManager imm = (InputMethodManager) getSystemService(
								INPUT_METHOD_SERVICE); // this is from your
														// activity
						imm.hideSoftInputFromWindow(nomAlarme.getWindowToken(), 0);
						return true;
					}
				}
				return false;
			}
		});

		btn_lundi.setOnClickListener(cocherjour);
		btn_mardi.setOnClickListener(cocherjour);
		btn_mercredi.setOnClickListener(cocherjour);
		btn_jeudi.setOnClickListener(cocherjour);
		btn_vendredi.setOnClickListener(cocherjour);
		btn_samedi.setOnClickListener(cocherjour);
		btn_dimanche.setOnClickListener(cocherjour);
	}

	/**
	 * Opens the same dialog in edit mode for a key such as "reveil2", filled from its stored JSON,
	 * with save, cancel and delete actions.
	 */
	protected void showModifReveil(final String key) throws JSONException {
		final View view = layoutInflaterService.inflate(
				R.layout.dialog_reveil, null);
		initDialog(view);
		// The delete button is made visible only in this edit dialog.
		deleteReveil.setVisibility(View.VISIBLE);
		deleteReveil.setPadding(10, 30, 10, 10);
		Button btn_enregistrerreveil = (Button) view
				.findViewById(R.id.btn_enregistrereveil);

		btn_enregistrerreveil.setText(getString(R.string.update));
		String reveil = prefs.getString(key, "");
		JSONObject json = new JSONObject(reveil);

		// Sunday first, so button index n reads JSON key n+1; for example jours[0] reads "1".
		Button[] jours = new Button[7];
		jours[0] = btn_dimanche;
		jours[1] = btn_lundi;
		jours[2] = btn_mardi;
		jours[3] = btn_mercredi;
		jours[4] = btn_jeudi;
		jours[5] = btn_vendredi;
		jours[6] = btn_samedi;

		int i = 1;
		for (Button j : jours) {
			if (json.getInt(String.valueOf(i)) == 1) {

				j.setTag(1);
				j.setBackgroundColor(Color.parseColor("#cccccc"));
			}
			else {

				j.setBackgroundResource(R.drawable.btn_jours);
			}
			i++;
		}
		// A stored "07:05" splits into "07" and "05", which set the picker to hour 7 and minute 5.
		String[] current_heure = json.getString("9").split(":");

		heure_reveil.setCurrentHour(Integer.parseInt(current_heure[0]));
		heure_reveil.setCurrentMinute(Integer.parseInt(current_heure[1]));
		nomAlarme.setText(json.getString("8"));

		// Replaces the Enter listener set in initDialog with one that does the same thing.
		nomAlarme.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						final InputMethodManager imm = (InputMethodManager) getSystemService(
								INPUT_METHOD_SERVICE); // this is from your
														// activity
						imm.hideSoftInputFromWindow(nomAlarme.getWindowToken(), 0);
						return true;
					}
				}
				return false;
			}
		});
		final Dialog dialogReveil = new Dialog(this);
		dialogReveil.setContentView(view);

		// Same as the add flow, except that it passes the key so addReveil overwrites that entry
		// and keeps its stored active flag.
		saveReveil.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				String heure_tp = "", min_tp, date;
				heure_tp = heure_reveil.getCurrentHour().toString();
				if (heure_reveil.getCurrentHour() < 10)
					heure_tp = "0" + heure_tp;
				min_tp = heure_reveil.getCurrentMinute().toString();
				if (heure_reveil.getCurrentMinute() < 10)
					min_tp = "0" + min_tp;
				date = heure_tp + ":" + min_tp;
				String[] jours = { btn_dimanche.getTag().toString(),
						btn_lundi.getTag().toString(),
						btn_mardi.getTag().toString(),
						btn_mercredi.getTag().toString(),
						btn_jeudi.getTag().toString(),
						btn_vendredi.getTag().toString(),
						btn_samedi.getTag().toString(), };
				String str_nomAlarme = getString(R.string.alarm);
				if (nomAlarme.getText().length() > 0) {
					str_nomAlarme = nomAlarme.getText().toString();
				}
				try {
					addReveil(str_nomAlarme, date, jours, key);
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				dialogReveil.dismiss();
				showToast("modif");
			}
		});

		cancelReveil.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogReveil.dismiss();
			}
		});

		deleteReveil.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				int count;

				Editor editor = prefs.edit();

				// shift every following alarm down by one key
				int intkey = Integer.parseInt(key.substring(6));
				// substring(6) drops the six letters of "reveil", so "reveil2" gives 2. Reads come
				// from prefs, which the pending editor leaves untouched until commit, so each read
				// sees the value from before the delete. With count 4, deleting "reveil2" copies
				// "reveil3" into "reveil2", removes "reveil3", stops at the missing "reveil4" and
				// lowers count to 3.
				String currentkey = key;
				editor.remove(key);
				String nextkey = "reveil" + String.valueOf(intkey + 1);
				String reveil = prefs.getString(nextkey, "");
				while (reveil != "") {
					editor.putString(currentkey, reveil);
					editor.remove(nextkey);
					intkey++;
					currentkey = "reveil" + String.valueOf(intkey);
					nextkey = "reveil" + String.valueOf(intkey + 1);
					reveil = prefs.getString(nextkey, "");
				}
				count = prefs.getInt("count", 0);
				count--;
				editor.putInt("count", count);
				editor.commit();// commit permet de valider les modifications
				if (count == 0) {
					txtNoReveil.setVisibility(View.VISIBLE);
				}

				// Reloading rebuilds every row, so positions again match the shifted keys.
				try {
					loadListeReveils();
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				dialogReveil.dismiss();
				showToast("delete");
			}
		});

		Window window = dialogReveil.getWindow();

		final WindowManager.LayoutParams wlp = window.getAttributes();

		wlp.gravity = Gravity.TOP;
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		window.setAttributes(wlp);
		dialogReveil.show();

	}

	/**
	 * Holds one row's views and its list position; the position is what rebuilds the "reveil" key
	 * when the row or its icon is tapped.
	 */
	static class ViewHolder {

		TextView heure;
		TextView nom;
		TextView lundi, mardi, mercredi, jeudi, vendredi, samedi, dimanche;
		ImageView img_alarme;
		int position;

	}

	/**
	 * Supplies list rows from the reveils items and sends taps on a row or its alarm icon back to
	 * the activity.
	 */
	private class ItemAdapter extends BaseAdapter implements android.view.View.OnClickListener {
		private final List<ReveilItem> reveils = new ArrayList<ReveilItem>();
		private LayoutInflater layoutInflater;

		public ItemAdapter() {
			layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		@SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {
			ReveilItem item = getItem(position);

			// Each call inflates a new row and builds a new holder without reusing convertView.
			ViewHolder holder = new ViewHolder();

			View itemView = layoutInflater.inflate(R.layout.reveil_item, null);
			holder.heure = (TextView) itemView.findViewById(R.id.heure);
			holder.nom = (TextView) itemView.findViewById(R.id.nom);
			holder.lundi = (TextView) itemView.findViewById(R.id.lun_actif);
			holder.mardi = (TextView) itemView.findViewById(R.id.mar_actif);
			holder.mercredi = (TextView) itemView.findViewById(R.id.mer_actif);
			holder.jeudi = (TextView) itemView.findViewById(R.id.jeu_actif);
			holder.vendredi = (TextView) itemView.findViewById(R.id.ven_actif);
			holder.samedi = (TextView) itemView.findViewById(R.id.sam_actif);
			holder.dimanche = (TextView) itemView.findViewById(R.id.dim_actif);
			holder.img_alarme = (ImageView) itemView.findViewById(R.id.img_alarme);
			itemView.setTag(holder);

			holder.heure.setText(item.getHeure_reveil());
			holder.nom.setText(item.getNom_reveil());
			// Days whose flag is 1 turn blue, and the others keep the colour set in the layout.
			if (item.getLundi() == 1)
				holder.lundi.setTextColor(Color.BLUE);
			if (item.getMardi() == 1)
				holder.mardi.setTextColor(Color.BLUE);
			if (item.getMercredi() == 1)
				holder.mercredi.setTextColor(Color.BLUE);
			if (item.getJeudi() == 1)
				holder.jeudi.setTextColor(Color.BLUE);
			if (item.getVendredi() == 1)
				holder.vendredi.setTextColor(Color.BLUE);
			if (item.getSamedi() == 1)
				holder.samedi.setTextColor(Color.BLUE);
			if (item.getDimanche() == 1)
				holder.dimanche.setTextColor(Color.BLUE);

			holder.position = position;

			// Starts from the unchecked icon and switches to the checked one only when the active
			// flag is 1.
			holder.img_alarme
					.setImageResource(R.drawable.alarm_nocheck);

			if (item.getActif() == 1) {
				holder.img_alarme
						.setImageResource(R.drawable.alarm_check);
			}
			// Tapping the icon flips the "0" active flag and writes it back under the same key.
			// Only the icon and the row's item are updated, and the list is not reloaded.
			holder.img_alarme.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// The key comes from the row position, which matches the stored index because
					// loadListeReveils fills an empty list in index order.
					String key = "reveil" + String.valueOf(holder.position);
					final String current = prefs.getString(key, "");
					JSONObject json;
					// When nothing is stored under the key, the tap returns without writing.
					if (current != "") {
						json = new JSONObject();
						try {
							json = new JSONObject(current);
							if (json.getInt("0") == 1) {
								holder.img_alarme
										.setImageResource(R.drawable.alarm_nocheck);
								json.remove("0");
								json.put("0", 0);
							}
							else {
								holder.img_alarme
										.setImageResource(R.drawable.alarm_check);
								json.remove("0");
								json.put("0", 1);
							}
							item.setActif(json.getInt("0"));
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else
						return;

					Editor editor = prefs.edit();
					editor.remove(key);
					editor.putString(key, json.toString());
					editor.commit();
				}
			});

			// Tapping the row anywhere outside the icon opens the edit dialog for that alarm's
			// key.
			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					String key = "reveil" + String.valueOf(holder.position);
					try {

						showModifReveil(key);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}

			});

			return itemView;
		}

		@Override
		public int getCount() {
			return reveils.size();
		}

		@Override
		public ReveilItem getItem(int position) {
			return reveils.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void onClick(View view) {
			ViewHolder holder = (ViewHolder) view.getTag();
			int position = holder.position;

		}

		/**
		 * Inserts at the front; on the empty list made by loadListeReveils this keeps the index
		 * order.
		 */
		public void addItems(List<ReveilItem> items) {
			reveils.addAll(0, items);
		}

	}

	/**
	 * Shows a long custom toast at the bottom for "add" or "modif", and the delete texts for any
	 * other value, "delete" included.
	 */
	public void showToast(String etat) {

		Context context = getApplicationContext();
		// Create layout inflater object to inflate toast xml file
		LayoutInflater inflaterToast = getLayoutInflater();
		// The layout is inflated from R.layout.custom_toast, with R.id.toast_layout_root looked up
		// in this activity as the parent.
		View layout = inflaterToast.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout_root));
		Toast toast = new Toast(context.getApplicationContext());
		toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);

		toast.setView(layout);
		TextView titreToast = (TextView) layout.findViewById(R.id.titreToast);
		TextView contenuToast = (TextView) layout.findViewById(R.id.contenuToast);
		if (etat.equals("add")) {
			titreToast.setText(getString(R.string.new_alarm));
			contenuToast.setText(getString(R.string.confirm_new_alarm));
		}
		else if (etat.equals("modif")) {
			titreToast.setText(getString(R.string.update_alarm));
			contenuToast.setText(getString(R.string.confirm_update_alarm));
		}
		else {
			titreToast.setText(getString(R.string.delete_alarm));
			contenuToast.setText(getString(R.string.confirm_delete_alarm));
		}
		toast.show();

	}

}
