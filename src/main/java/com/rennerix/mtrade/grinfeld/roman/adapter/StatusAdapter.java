/*
 * Builds client-status rows with a client name, a second line whose right half is either a money
 * amount or a tappable phone, and an optional third line with a site icon. Each row's views are
 * cached in a StatusViewHolder kept as the view tag. The constructor's context is used to read the
 * from_site string once and to start the dial activity when a phone is tapped. The client name
 * turns red for out-of-stock clients.
 */
package com.rennerix.mtrade.grinfeld.roman.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.entity.Status;

import java.util.ArrayList;

/**
 * Адаптер для статуса клиента + наличие проходит по сайту или нет
 * StatusItem -> layout принадлежит StatusViewHolder
 */
public class StatusAdapter extends ArrayAdapter<Status> {
    Context context;
    private ArrayList<Status> statuses;
    /**
     * Holds the from_site resource text; a third-line right text that contains it shows the icon.
     */
    String fromSite = "";

    public StatusAdapter(Context context, int layoutResId, ArrayList<Status> objects) {
        super(context, layoutResId, objects);
        fromSite = context.getString(R.string.from_site);
        this.context = context;
        this.statuses = objects;
    }
    /**
     * Keeps only digits and commas for the tel: URI, e.g. "+7 (912) 345-67-89" becomes
     * "79123456789".
     */
    public String digitsOnly(String text) {
        return  text.replaceAll("[^0-9,]", "");
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        StatusViewHolder viewHolder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.status_item, null);
            viewHolder = new StatusViewHolder();
            viewHolder.imageView = (ImageView) view.findViewById(R.id.si_image);
            viewHolder.clientView = (TextView) view.findViewById(R.id.si_tvClient);
            viewHolder.left2View = (TextView) view.findViewById(R.id.si2_tvLeft);
            viewHolder.right2View = (TextView) view.findViewById(R.id.si2_tvRight);
            viewHolder.left3View = (TextView) view.findViewById(R.id.si3_tvLeft);
            viewHolder.right3View = (TextView) view.findViewById(R.id.si3_tvRight);
            // самая нижняя линия
            viewHolder.thirdLineLayout = (LinearLayout) view.findViewById(R.id.si_thirdLine);
            // запоминаем холдер
            view.setTag(viewHolder);
        } else {
            viewHolder = (StatusViewHolder) view.getTag();
        }

        // The position indexes the constructor's list directly.
        final Status st = statuses.get(position);
        if (st != null) {
            // клиент
            if (viewHolder.clientView != null)
                viewHolder.clientView.setText(st.getClientName());
            // левый верх
            if (viewHolder.left2View != null)
                viewHolder.left2View.setText(st.getLeft2Line());
            // если это не сумма, то телефон: по нажатию звоним
            if (viewHolder.right2View != null) {
                String phone = st.getRight2Line();
                // Text containing either currency sign is taken as an amount. Clearing the
                // listener stops a recycled row from dialling a phone bound to it earlier.
                if (phone.contains("Р") || phone.contains("₸")) {
                    viewHolder.right2View.setText(st.getRight2Line());
                    viewHolder.right2View.setOnClickListener(null);
                } else {
                    phone = st.getRight2Line();
                    viewHolder.right2View.setText(phone);
                    final String finalPhone = phone;
                    // A tap opens a tel: URI with ACTION_VIEW. The final copy lets the lambda
                    // capture the phone text.
                    viewHolder.right2View.setOnClickListener(v -> {
                        if (finalPhone != null) {
                            String uri = "tel:" + digitsOnly (finalPhone);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            context.startActivity(intent);
                        }
                    });
                }
            }
            // нижняя линия
            if ("".equals(st.getLeft3Line()) && "".equals(st.getRight3Line())) {
                if (viewHolder.thirdLineLayout != null)
                    viewHolder.thirdLineLayout.setVisibility(View.GONE);
            } else {
                if (viewHolder.thirdLineLayout != null)
                    viewHolder.thirdLineLayout.setVisibility(View.VISIBLE);
                if (viewHolder.left3View != null)
                    viewHolder.left3View.setText(st.getLeft3Line());
                if (viewHolder.right3View != null) {
                    // Sets the right text, then shows the site icon only if that text contains the
                    // from_site string.
                    viewHolder.right3View.setText(st.getRight3Line());
                    // проходит по сайту или нет?
                    viewHolder.imageView.setVisibility(
                            (st.getRight3Line().contains(fromSite)) ?
                                    View.VISIBLE : View.GONE);
                }
            }
            // Если нет в наличии, то имя клиента в строке статуса окрашиваем красным
            int colorNameAndName = (st.isOutOfStock()) ? Color.RED : Color.WHITE;
            // The colour is set on every bind, so a recycled row switches back to white once the
            // client is in stock.
            viewHolder.clientView.setTextColor(colorNameAndName);
        }
        return (view);
    }

    /**
     * Plain field holder, filled once per inflated row so later binds skip findViewById.
     */
    private static class StatusViewHolder {
        public TextView clientView;
        public TextView left2View;
        public TextView right2View;
        public TextView left3View;
        public TextView right3View;
        public ImageView imageView;
        public LinearLayout thirdLineLayout;
    }
}
