/*
 * Fills one list row per sales plan entry with the goods group name, the SKU count as fact/plan,
 * and the completion percentage. The percentage is coloured red below 80, yellow from 80 to 89 and
 * green from 90 up. Rows are recycled through a view holder stored in the view's tag.
 */
package com.rennerix.mtrade.grinfeld.roman.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.entity.PlanSales;

import java.util.List;

public class PlanSalesAdapter extends BaseAdapter {

    private Activity activity;
    private List<PlanSales> planSales;

    public PlanSalesAdapter(Activity activity, List<PlanSales> planSales) {
        this.activity = activity;
        this.planSales = planSales;
    }

    private static class PlanSalesViewHolder {
        TextView groupNameText;
        TextView skuText;
        TextView percentText;
    }

    @Override
    public PlanSales getItem(int position) {
        return planSales.get(position);
    }

    @Override
    public int getCount() {
        return planSales.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        PlanSalesViewHolder holder;

        if (view == null) {

            LayoutInflater layoutInflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.item_plan_sales, null);

            holder = new PlanSalesViewHolder();
            holder.groupNameText = (TextView) view.findViewById(R.id.txt_goods_group_name);
            holder.skuText = (TextView) view.findViewById(R.id.txt_sku);
            holder.percentText = (TextView) view.findViewById(R.id.txt_percentage);

            view.setTag(holder);
        } else {
            holder = (PlanSalesViewHolder) view.getTag();
        }

        PlanSales planSales = getItem(position);

        holder.groupNameText.setText(planSales.getGroupGoodsName());
        // The SKU text shows fact over plan, e.g. 12 of 20 planned gives "12/20".
        holder.skuText.setText(String.valueOf(planSales.getSkuFact() + "/" + planSales.getSkuPlan()));
        int percent = planSales.getPercentageCompletion();
        holder.percentText.setText(" вып: " + String.valueOf(percent + "%"));

        // The thresholds are checked in order: 79 is red, 85 is yellow, and 90 or any higher value
        // is green.
        if (percent < 80) {
            holder.percentText.setTextColor(Color.RED);
        } else if (percent < 90 && percent > 79) {
            holder.percentText.setTextColor(Color.YELLOW);
        } else {
            holder.percentText.setTextColor(Color.GREEN);
        }
        return view;
    }
}
