/*
 * Feeds an expandable list with damage categories as groups and their subtypes as children. Each
 * row is drawn as a text label over a category-specific background image. Group titles come from a
 * list and children from a map keyed by those same titles, so each title in the list needs a map
 * entry. The image for a row is picked by case-insensitive comparison of the group and child texts
 * against fixed strings, and texts that match none get resource 0, which leaves no background. Row
 * views are inflated only when convertView is null and are otherwise reused.
 */
package com.velrivex.irestore_firstresponder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private Context _context;
	private List<String> _listDataHeader; // header titles
	// child data in format of header title, child title
	private HashMap<String, List<String>> _listDataChild;

	/**
	 * Keeps the caller's list and map themselves rather than copies.
	 */
	public ExpandableListAdapter(Context context, List<String> listDataHeader,
			HashMap<String, List<String>> listChildData) {
		this._context = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Finds the child list through the group's title; each header title must have an entry in
		// the child map for this lookup to work.
		return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, in line with hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// Both texts are needed: the group picks the image set and the child picks the image
		// within it, because 'Close' appears under every group.
		final String groupText = (String) getGroup(groupPosition);
		
		final String childText = (String) getChild(groupPosition, childPosition);
		
		// Stays 0 when no group and child pair below matches.
		int img_resource = 0;
		
		// The checks within a group are separate ifs, but at most one matches because the child
		// texts of a group differ.
		if (groupText.equalsIgnoreCase("TREE")) {
			if (childText.equalsIgnoreCase("Tree On Wire Burning")) {
				img_resource = R.mipmap.tree1;
			}
			if (childText.equalsIgnoreCase("Tree Took Wire Down")) {
				img_resource = R.mipmap.tree2;
			}
			if (childText.equalsIgnoreCase("Tree On Wires")) {
				img_resource = R.mipmap.tree3;
			}
			if (childText.equalsIgnoreCase("Close")) {
				img_resource = R.mipmap.tree_close;
			}
			
		} else if (groupText.equalsIgnoreCase("ELECTRIC EQUIPMENT")) {
			if (childText.equalsIgnoreCase("EE Meter Damage")) {
				img_resource = R.mipmap.elec1;
			}
			if (childText.equalsIgnoreCase("Transformer Damage")) {
				img_resource = R.mipmap.elec2;
			}
			if (childText.equalsIgnoreCase("EE Other Damage")) {
				img_resource = R.mipmap.elec3;
			}
			if (childText.equalsIgnoreCase("Close")) {
				img_resource = R.mipmap.elec_close;
			}
		} else if (groupText.equalsIgnoreCase("WIRE")) {
			if (childText.equalsIgnoreCase("Wire Arcing")) {
				img_resource = R.mipmap.wire1;
			}
			if (childText.equalsIgnoreCase("Wire Down/Damage")) {
				img_resource = R.mipmap.wire2;
			}
			if (childText.equalsIgnoreCase("Low Hanging Wire")) {
				img_resource = R.mipmap.wire3;
			}
			if (childText.equalsIgnoreCase("Close")) {
				img_resource = R.mipmap.wire_close;
			}
		}  else if (groupText.equalsIgnoreCase("GAS EQUIPMENT")) {
			// Gas children use the plain texts 'Meter Damage' and 'Other Damage', while the
			// electric group uses texts prefixed with 'EE ', so the same label maps to different
			// images.
			if (childText.equalsIgnoreCase("Meter Damage")) {
				img_resource = R.mipmap.gas1;
			}
			if (childText.equalsIgnoreCase("Gas Line Damage")) {
				img_resource = R.mipmap.gas2;
			}
			if (childText.equalsIgnoreCase("Other Damage")) {
				img_resource = R.mipmap.gas3;
			}
			if (childText.equalsIgnoreCase("Close")) {
				img_resource = R.mipmap.gasclose;
			}
		}  else if (groupText.equalsIgnoreCase("FIRE")) {
			if (childText.equalsIgnoreCase("Fire")) {
				img_resource = R.mipmap.fire1;
			}
			if (childText.equalsIgnoreCase("Fire Damage")) {
				img_resource = R.mipmap.fire2;
			}
			if (childText.equalsIgnoreCase("Fire Hazard")) {
				img_resource = R.mipmap.fire3;
			}
			if (childText.equalsIgnoreCase("Close")) {
				img_resource = R.mipmap.fireclose;
			}
		}  else if (groupText.equalsIgnoreCase("POLE")) {
			if (childText.equalsIgnoreCase("Pole MVA")) {
				img_resource = R.mipmap.pole1;
			}
			if (childText.equalsIgnoreCase("Pole Down/Damage")) {
				img_resource = R.mipmap.pole2;
			}
			if (childText.equalsIgnoreCase("Pole Leaning")) {
				img_resource = R.mipmap.pole3;
			}
			if (childText.equalsIgnoreCase("Close")) {
				img_resource = R.mipmap.poleclose;
			}
		}


		
		// The typeface is read from the assets on each call.
		Typeface myFont = Typeface.createFromAsset(_context.getAssets(),
				"AvenirLTStd-Book.otf");
		
		// Only a null convertView is inflated from list_item; a recycled one keeps its layout and
		// just gets new text, background and height.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_item, null);
		}

		TextView txtListChild = (TextView) convertView
				.findViewById(R.id.lblListItem);

		txtListChild.setTypeface(myFont);
		// set text in menu item list
		
		if (childText.equalsIgnoreCase("EE Meter Damage")) {
			txtListChild.setText("Meter Damage");
		}else if (childText.equalsIgnoreCase("EE Other Damage")) {
			txtListChild.setText("Other Damage");
		}else {
			txtListChild.setText(childText);
		}

		// set list item background image & height
		txtListChild.setBackgroundResource(img_resource);
		// 'Close' rows get a height of 120 and every other child gets 150. Both values are pixels,
		// since LayoutParams heights are in pixels.
		if (childText.equalsIgnoreCase("Close")) {
			
			txtListChild.getLayoutParams().height = 120;
		} else {
			txtListChild.getLayoutParams().height = 150;
		}										

		
		return convertView;
	}

	public static int pxToDp(int px) {
        // Divides by the display density, and the cast drops any fraction. For example, 300 px at
        // density 2.0 gives 150, and 301 px at density 3.0 gives 100.
        return (int)(px / Resources.getSystem().getDisplayMetrics().density);
    }
	
	@Override
	public int getChildrenCount(int groupPosition) {
		// Same title-keyed lookup as getChild, so a title without a map entry cannot be counted
		// either.
		return this._listDataChild.get(this._listDataHeader.get(groupPosition))
				.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this._listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this._listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		String headerTitle = (String) getGroup(groupPosition);
		
			Typeface myFont = Typeface.createFromAsset(_context.getAssets(),
					"AvenirLTStd-Book.otf");
			
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) this._context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.list_group, null);
			}

			// Stays 0, leaving the header without a background, when the title matches none of the
			// six categories.
			int groupImg = 0;
			if (headerTitle.equalsIgnoreCase("TREE")) {
				groupImg = R.mipmap.home_tree;
			}
			if (headerTitle.equalsIgnoreCase("WIRE")) {
				groupImg = R.mipmap.home_wire;
			}
			if (headerTitle.equalsIgnoreCase("POLE")) {
				groupImg = R.mipmap.home_pole;
			}
			if (headerTitle.equalsIgnoreCase("ELECTRIC EQUIPMENT")) {
				groupImg = R.mipmap.home_ee;
			}
			if (headerTitle.equalsIgnoreCase("FIRE")) {
				groupImg = R.mipmap.home_fire;
			}
			if (headerTitle.equalsIgnoreCase("GAS EQUIPMENT")) {
				groupImg = R.mipmap.home_gas;
			}

			TextView lblListHeader = (TextView) convertView
					.findViewById(R.id.lblListHeader);
			
			// Padding is in pixels: 40 on the left and top, none on the right and bottom.
			lblListHeader.setPadding(40, 40, 0, 0);
			lblListHeader.setText(headerTitle);
			lblListHeader.setTypeface(myFont);
			
			// setting background image for group items
			lblListHeader.setBackgroundResource(groupImg);
			// group item height comes from the shared menu item height
			lblListHeader.getLayoutParams().height = Utils.menuItemsHeight;

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// The positional ids are not claimed to identify the same item after the data changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child is selectable, including the 'Close' rows.
		return true;
	}

}
