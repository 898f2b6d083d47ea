/*
 * Binds GoodsInTask entries to list rows, one goods_in_task_item row per entry, and reuses
 * recycled rows when the list passes them in. Each row shows the goods name coloured by its sale
 * percent, then the percent, the total count and the sold count.
 */
package com.rennerix.mtrade.grinfeld.roman.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennerix.mtrade.grinfeld.roman.AppConstants;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.entity.GoodsInTask;

import java.util.ArrayList;

public class GoodsInTaskAdapter extends ArrayAdapter<GoodsInTask> {
	private ArrayList<GoodsInTask> goods;
	private int selectedPosition = -1;
	
	public GoodsInTaskAdapter(Context context, ArrayList<GoodsInTask> binders) {
		super(context, R.layout.subtask_item, binders);
		this.goods = binders;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the list view draws no rows.
		return (goods == null) ? 0 : goods.size();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.goods_in_task_item, null);
		}

		if(goods == null)
			return convertView;
		
		GoodsInTask g = goods.get(position);
		if (g != null) {
			LinearLayout linear = (LinearLayout) v;
			if(linear != null){
				// The background is set on every bind, in both branches, so a recycled row never
				// keeps the colour it had at another position.
				if(selectedPosition > -1 && selectedPosition == position)
					linear.setBackgroundColor(Color.DKGRAY);				
	           else
	        	   linear.setBackgroundColor(Color.TRANSPARENT);			
			}
			
			int color = 0;
			TextView tv = (TextView) v.findViewById(R.id.goodsInTask_description);
			tv.setText(g.name());
			// The percent picks a colour band: below 80 is red, 80 to 95 inclusive uses the app
			// highlight colour, and above 95 is green. For example, 95 gives band 1 and 96 gives
			// band 2.
			if(g.percent() >= 80){
				if(g.percent() > 95)
					color = 2;
				else
					color = 1;			
			}
			switch (color) {
			case 0:
				tv.setTextColor(Color.RED);
				break;
			case 1:
				tv.setTextColor(AppConstants.highlightColor);
				break;
			case 2:
				tv.setTextColor(Color.GREEN);
				break;

			default:
				break;
			}
			
			tv = (TextView) v.findViewById(R.id.goodsInTask_lbPercent);
			tv.setText(Integer.toString(g.percent()));
			
			tv = (TextView) v.findViewById(R.id.goodsInTask_lbCountTotal);
			tv.setText(Integer.toString(g.count()));	
			
			tv = (TextView) v.findViewById(R.id.goodsInTask_lbCount);
			tv.setText(Integer.toString(g.sold()));	
		}
		return (v);
	}
}
