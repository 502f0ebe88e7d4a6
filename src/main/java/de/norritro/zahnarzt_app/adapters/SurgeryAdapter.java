/*
 * Renders surgery records as list rows and builds those records from database rows. For each
 * position, getView reuses or inflates a row, sets the current surgery in a field, then calls
 * helpers that read that field to fill the name, address, city, disciplines, focuses, offer icons
 * and distance, and to make the phone item place a call. An optional separator index shows a
 * header above one row. The static factory maps one cursor row, including its 0/1 flag columns,
 * into a Surgery with Boolean arrays.
 */
package de.norritro.zahnarzt_app.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norritro.zahnarzt_app.Constants;
import de.norritro.zahnarzt_app.HistoryActivity;
import de.norritro.zahnarzt_app.R;
import de.norritro.zahnarzt_app.model.MyLocation;
import de.norritro.zahnarzt_app.model.Surgery;

import java.util.List;

public class SurgeryAdapter extends ArrayAdapter<Surgery> {

	private static final String LOG_TAG = "SurgeryAdapter";
	
	/**
	 * Same list handed to the superclass; getView indexes it directly.
	 */
	private List<Surgery> surgeries;
	/**
	 * Surgery of the row being filled; every set* helper reads it, so getView must assign it
	 * before calling them.
	 */
	private Surgery surgery;
	private Context context;
	/**
	 * Index of the row that gets the separator header; -1 means no separator, and 0 also shows the
	 * no-result message because no rows come before it.
	 */
	private int posSeperator;
	
	public SurgeryAdapter(Context context, int textViewResourceId, List<Surgery> surgeries) {
		super(context, textViewResourceId, surgeries);
		this.context = context;
		this.surgeries = surgeries;
		this.posSeperator = -1;
	}
	
	public SurgeryAdapter(Context context, int textViewResourceId, List<Surgery> surgeries, int posSeperator) {
		this(context, textViewResourceId, surgeries);
		this.posSeperator = posSeperator;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		// Recycled rows keep the visibility and text a previous position gave them, so every
		// branch below sets each view explicitly.
		View view = convertView;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.surgery_list_item, null);
        }
        // Out of range, the field keeps the surgery set by the previous call.
        if (position < surgeries.size()){
        	surgery = surgeries.get(position);
        }
        
        if (surgery != null) {
        	
        	// With posSeperator 3, row 3 shows the header without the no-result message and all
        	// other rows hide both; with 0, row 0 shows both.
        	if (posSeperator > -1){
	        	if (position == posSeperator){
	        		if (posSeperator == 0){
	        			view.findViewById(R.id.surg_list_no_result_postcode).setVisibility(View.VISIBLE);
	        		} else {
	        			view.findViewById(R.id.surg_list_no_result_postcode).setVisibility(View.GONE);
	        		}
	        		view.findViewById(R.id.surg_list_sep_postcode).setVisibility(View.VISIBLE);
	        	} else {
	        		view.findViewById(R.id.surg_list_sep_postcode).setVisibility(View.GONE);
	        		view.findViewById(R.id.surg_list_no_result_postcode).setVisibility(View.GONE);
	        	}
        	}
        	
        	setPracticeName(view);
        	setOffers(view);
        	setAddress(view);
        	setCity(view);
        	setDisciplines(view);
        	setFocuses(view);
        	// History rows hide the distance, since no search location applies to them.
        	if (context.getClass().equals(HistoryActivity.class)){
        		view.findViewById(R.id.distanceItem).setVisibility(View.GONE);
        	} else {
        		setDistance(view);
        	}
        	
        	// Copied into a final local because the click runs later, when the surgery field may
        	// already hold another row's record.
        	final String callPhone = surgery.getPhone();
        	view.findViewById(R.id.telephoneItem).setOnClickListener(new View.OnClickListener() {

        	    @Override
        	    public void onClick(View v) {
        	    	Log.d(LOG_TAG, "call the number: " + callPhone);
        	    	// ACTION_CALL dials at once instead of opening the dialer.
        	    	Intent callIntent = new Intent(Intent.ACTION_CALL);
        	    	callIntent.setData(Uri.parse("tel:" + callPhone));
        	    	getContext().startActivity(callIntent);
        	    }
        	});
        } else {
        	Log.w(LOG_TAG, "Surgery (position " + position + ") is null.");
        }
        return view;
	}
	
	private void setPracticeName(View view){
	 
		TextView p_name_view = (TextView) view.findViewById(R.id.nameItem);
        if(p_name_view != null){
        	// First non-empty wins: chief title, then chief last name, then the second to fifth
        	// titles with their last names; otherwise the text is cleared.
        	if (!surgery.getChiefTitle().equals("")){
        		p_name_view.setText(surgery.getChiefTitle() + " " + surgery.getChiefFirstName() + " " + surgery.getChiefLastName());
        	} else if (!surgery.getChiefLastName().equals("")){
        		p_name_view.setText(surgery.getChiefFirstName() + " " + surgery.getChiefLastName());
        	} else if (!surgery.getTitleTwo().equals("")){
        		p_name_view.setText(surgery.getTitleTwo() + " " + surgery.getLastnameTwo());
        	} else if (!surgery.getTitlethree().equals("")){
        		p_name_view.setText(surgery.getTitlethree() + " " + surgery.getLastnamethree());
        	} else if (!surgery.getTitlefour().equals("")){
        		p_name_view.setText(surgery.getTitlefour() + " " + surgery.getLastnamefour());
        	} else if (!surgery.getTitlefive().equals("")){
        		p_name_view.setText(surgery.getTitlefive() + " " + surgery.getLastnamefive());
        	} else {
        		p_name_view.setText("");
        	}
            
        }
	}
	
	private void setAddress(View view){
		
		TextView address_view = (TextView) view.findViewById(R.id.addressItem);
        if(address_view != null){
        	address_view.setText(surgery.getStreet() + " " + surgery.getStreetNumber());
        }
	}
	
	private void setCity(View view){
		
		TextView city_view = (TextView) view.findViewById(R.id.cityItem);
        if(city_view != null){
        	city_view.setText(surgery.getPostcode() + " " + surgery.getCity());
        }
	}
	
	/**
	 * Joins the names of set flags with ", "; flag i names Constants.DISCIPLINES[i], so with flags
	 * true, false, true the text is the first and third names. No set flags give an empty text.
	 */
	private void setDisciplines(View view){
		
		TextView discipline_view = (TextView) view.findViewById(R.id.disciplinesItem);
 		
 		String disciplinesString = "";
		Boolean[] disciplines = surgery.getDisciplines();
					
		for (int i = 0; i < disciplines.length; i++){
			if (disciplines[i]){
				if (!disciplinesString.equals("")){
					disciplinesString += ", ";
				}
				disciplinesString += Constants.DISCIPLINES[i];
			}
		}
		
        if(discipline_view != null){
        	discipline_view.setText(disciplinesString);
        }
	}
	
	
	/**
	 * Offers are read at fixed indexes 0 to 2, one per icon.
	 */
	private void setOffers(View view){
		
		ImageView angst_view = (ImageView) view.findViewById(R.id.angspatientIconItem);
 		ImageView hausbesuche_view = (ImageView) view.findViewById(R.id.hausbesucheIconItem);
 		ImageView barrierefrei_view = (ImageView) view.findViewById(R.id.barrierefreiIconItem);
 		
 		Boolean[] offers = surgery.getOffers();
 		
 		if (offers[0])
 			angst_view.setVisibility(View.VISIBLE);
 		else
 			angst_view.setVisibility(View.GONE);
 		
 		if (offers[1])
 			hausbesuche_view.setVisibility(View.VISIBLE);
 		else
 			hausbesuche_view.setVisibility(View.GONE);
 		
 		if (offers[2])
 			barrierefrei_view.setVisibility(View.VISIBLE);
 		else
 			barrierefrei_view.setVisibility(View.GONE);
 		
 		
 		// With no offer, INVISIBLE keeps the first icon's space in the layout, unlike GONE.
 		if (!offers[0] && !offers[1] && !offers[2])
 			angst_view.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Same joining as setDisciplines, with names from Constants.FOCUSES.
	 */
	private void setFocuses(View view){
		
		TextView focus_view = (TextView) view.findViewById(R.id.focusesItem);
 		
 		String focusesString = "";
		Boolean[] focuses = surgery.getFocuses();
					
		for (int i = 0; i < focuses.length; i++){
			if (focuses[i]){
				if (!focusesString.equals("")){
					focusesString += ", ";
				}
				focusesString += Constants.FOCUSES[i];
			}
		}
		
        if(focus_view != null){
        	focus_view.setText(focusesString);
        }
	}
	
	
	private void setDistance(View view){
		
		TextView distance_view = (TextView) view.findViewById(R.id.distanceItem);
        if(distance_view != null){
        	// Below 1000 the value is shown in metres; from 1000 it is rounded to one decimal in
        	// km: 1549 gives round(15.49) = 15, then 1.5 km, and 1000 gives 1.0 km.
        	int distance = surgery.getDistance();
        	if (distance < 1000){
        		distance_view.setText(distance + " m");
        	} else {
        		double distance_km =  Math.round(distance/100.0) / 10.0;
        		distance_view.setText(distance_km + " km");
        	}
        }
	}
	
	/**
	 * Column positions come from Constants; a flag column counts as true only when it holds
	 * exactly 1.
	 */
	public static Surgery createSurgeryFromRecord(Cursor cursor){
		Surgery surgery = new Surgery();
		surgery.setId(cursor.getInt(Constants.INDEX_ID));
		surgery.setPracticeName(cursor.getString(Constants.INDEX_PRACTICE_NAME));
		surgery.setChiefTitle(cursor.getString(Constants.INDEX_CHIEF_TITLE));
		surgery.setChiefFirstName(cursor.getString(Constants.INDEX_CHIEF_FIRSTNAME));
		surgery.setChiefLastName(cursor.getString(Constants.INDEX_CHIEF_LASTNAME));
		
		surgery.setStreet(cursor.getString(Constants.INDEX_STREET));
		surgery.setStreetNumber(cursor.getString(Constants.INDEX_STREET_NUMBER));
		surgery.setPostcode(cursor.getString(Constants.INDEX_POSTCODE));
		surgery.setCity(cursor.getString(Constants.INDEX_CITY));
		surgery.setPhone(cursor.getString(Constants.INDEX_PHONE));
		
		// Discipline flags sit in consecutive columns starting at INDEX_START_DISCIPLINES.
		int numberOfDisciplines = Constants.DISCIPLINES.length;
		Boolean [] disciplines = new Boolean[numberOfDisciplines]; 
		for (int i = 0; i < numberOfDisciplines; i++){
			if (cursor.getInt(i+Constants.INDEX_START_DISCIPLINES) == 1){
				disciplines[i] = true;
			} else {
				disciplines[i] = false;
			}
		}
		surgery.setDisciplines(disciplines);
		
		int numberOfFocuses = Constants.FOCUSES.length;
		Boolean [] focuses = new Boolean[numberOfFocuses]; 
		// Stops one slot short; the last focus slot is filled from column 47 further down.
		for (int i = 0; i < numberOfFocuses - 1; i++){
			if (cursor.getInt(i+Constants.INDEX_START_FOCUSES) == 1){
				focuses[i] = true;
			} else {
				focuses[i] = false;
			}
		}
		
		int numberOfOffers = Constants.OFFERS.length;
		Boolean [] offers = new Boolean[numberOfOffers]; 
		for (int i = 0; i < numberOfOffers; i++){
			if (cursor.getInt(i+Constants.INDEX_START_OFFERS) == 1){
				offers[i] = true;
			} else {
				offers[i] = false;
			}
		}
		surgery.setOffers(offers);
		
		double lat = cursor.getDouble(Constants.INDEX_LATITUDE);
		double lon = cursor.getDouble(Constants.INDEX_LONGITUDE);
		surgery.setLocation(new MyLocation(lat, lon));	
		
		// Fills the focus slot the loop left out before the array is stored.
		if (cursor.getInt(47) == 1){
			focuses[numberOfFocuses-1] = true;
		} else {
			focuses[numberOfFocuses-1] = false;
		}
		surgery.setFocuses(focuses);
		
		return surgery;						
	}
}
