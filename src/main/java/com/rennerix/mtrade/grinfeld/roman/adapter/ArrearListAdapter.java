/*
 * Binds each Arrear record to one row of a list using a view holder. Each row shows the document
 * number, the firm name looked up by id, the date, the agent, and three amounts formatted through
 * AppUtils.formatPrice with the foreignAgent flag. It also shows the expeditor with a phone number
 * and an icon chosen by document type. Tapping the phone icon opens whatever number is stored as
 * the tag of the phone text view. The two type icons are loaded once in the constructor and shared
 * by every row.
 */
package com.rennerix.mtrade.grinfeld.roman.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.TimeFormatter;
import com.rennerix.mtrade.grinfeld.roman.entity.Arrear;
import com.rennerix.mtrade.grinfeld.roman.entity.Firm;

import java.util.ArrayList;

/**
 * Адаптер для списка задолженностей
 */


public class ArrearListAdapter extends ArrayAdapter<Arrear> {

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated. A field
     * is null if the layout lacks that id, so every use below is null-checked.
     */
    private static class ArrearViewHolder {
        TextView docNumber;
        TextView docDate;
        TextView agentName;
        TextView docSum;
        TextView docCredit;
        TextView docPayment;
        TextView expeditor;
        TextView expeditorPhone;
        ImageView docTypeImage;
        ImageView phoneImage;
        TextView firmName;
    }

    /**
     * Loaded once and reused by all rows: a docType of 0 gets positiveDrawable, and any other
     * value gets negativeDrawable.
     */
    private Drawable positiveDrawable;
    private Drawable negativeDrawable;
    private Context context;
    /**
     * Passed unchanged to AppUtils.formatPrice for the sum, the credit and the payment alike.
     */
    private boolean foreignAgent;


    public ArrearListAdapter(Context context, ArrayList<Arrear> items, boolean foreignAgent) {
        // The layout resource is 0 because getView inflates item_credit_client_info itself and
        // never relies on ArrayAdapter to create views.
        super(context, 0, items);
        this.positiveDrawable = ContextCompat.getDrawable(context, R.mipmap.doc_p);
        this.negativeDrawable = ContextCompat.getDrawable(context, R.mipmap.doc_n);
        this.context = context;
        this.foreignAgent = foreignAgent;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArrearViewHolder holder;

        View v = convertView;
        // A null convertView means there is no recycled row, so a fresh one is inflated and its
        // holder is stored as the view tag. Otherwise the holder saved by the earlier inflation is
        // read back.
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_credit_client_info, null);
            holder = new ArrearViewHolder();
            holder.docNumber = v.findViewById(R.id.cciItem_docNumber);
            holder.docDate = v.findViewById(R.id.cciItem_docDate);
            holder.agentName = v.findViewById(R.id.cciItem_agentName);
            holder.docSum = v.findViewById(R.id.cciItem_docSum);
            holder.docCredit = v.findViewById(R.id.cciItem_docCredit);
            holder.docPayment = v.findViewById(R.id.cciItem_docPayment);
            holder.expeditor = v.findViewById(R.id.cciItem_expeditor);
            holder.expeditorPhone = v.findViewById(R.id.cciItem_expeditorPhone);
            holder.docTypeImage = v.findViewById(R.id.cciItem_docType);
            holder.phoneImage = v.findViewById(R.id.cciItem_imageExpeditorPhone);
            holder.firmName = v.findViewById(R.id.cciItem_Firma);
            v.setTag(holder);
        } else {
            holder = (ArrearViewHolder) v.getTag();
        }

        // A null item leaves a recycled row showing whatever it held before.
        Arrear arrear = getItem(position);
        if (arrear != null) {
            TextView tv;
            tv = holder.docNumber;
            if (tv != null) {
                tv.setText(arrear.getDocNumber());
            }

            tv = holder.firmName;
            if (tv != null) {
                String str = "";
                // Firma carries the firm id as text, so "3" is parsed to short 3 and passed to
                // Firm.load. A null or empty id, or a firm that does not load, shows an empty
                // name. A non-numeric id makes Short.parseShort throw NumberFormatException.
                if (arrear.getFirma() != null && !arrear.getFirma().equals("")) {
                    Firm firm = Firm.load(context, Short.parseShort(arrear.getFirma()));
                    if (firm != null)
                        str = firm.getName();
                }
                tv.setText(str);
            }
            tv = holder.docDate;
            if (tv != null) {
                tv.setText(TimeFormatter.ruShortDateFormat.format(arrear.getDocDate()));
            }
            tv = holder.agentName;
            if (tv != null) {
                tv.setText(arrear.getAgentFIO());
            }
            tv = holder.docSum;
            if (tv != null) {
                tv.setText(AppUtils.formatPrice(arrear.getDocSum(), foreignAgent));
            }
            tv = holder.docCredit;
            if (tv != null) {
                tv.setText(AppUtils.formatPrice(arrear.getDocCredit(), foreignAgent));
            }
            tv = holder.docPayment;
            if (tv != null) {
                tv.setText(AppUtils.formatPrice(arrear.getDocPayment().floatValue(), foreignAgent));
            }
            tv = holder.expeditor;
            if (tv != null) {
                tv.setText(arrear.getExpeditor());
            }
            tv = holder.expeditorPhone;
            if (tv != null) {
                tv.setText(arrear.getExpeditorPhone());
                // The number is also kept as the view's tag so the click listener reads it at tap
                // time. That keeps it matched to whichever item was last bound to this recycled
                // row.
                tv.setTag(arrear.getExpeditorPhone());
            }
            ImageView imgView = holder.phoneImage;
            if (imgView != null) {
                // A new listener replaces the previous one on every bind. It reads the phone
                // view's tag instead of capturing arrear.
                imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String number = (String) holder.expeditorPhone.getTag();
                        if (number != null) {
                            // A tel: URI sent with ACTION_VIEW lets the system pick an app for the
                            // number. A null tag makes the tap do nothing.
                            number = "tel:" + number;
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(number)));
                        }

                    }
                });
            }
            imgView = holder.docTypeImage;
            if (imgView != null) {
                // Set on every bind because a recycled row may still show the other icon.
                imgView.setImageDrawable((arrear.getDocType() == 0) ? positiveDrawable : negativeDrawable);
            }

        }
        return v;
    }
}
