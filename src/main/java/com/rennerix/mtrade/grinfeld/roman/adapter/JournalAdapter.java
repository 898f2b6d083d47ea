/*
 * Draws one row per document in a journal list, with the layout of the fields chosen by the
 * document kind fixed at construction. For the Payment kind it queries the ClientCreditInfo table
 * by the document's mTag to add a firm name and a pay type to the row. For other kinds it shows a
 * cash mark for orders and a server mark, and it fills the date, sum and weight fields
 * differently. Every kind colours the title and picks a state icon from the document's isHighLight
 * value.
 */
package com.rennerix.mtrade.grinfeld.roman.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rennerix.mtrade.grinfeld.roman.AppConstants;
import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.MyApp;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.entity.Document;
import com.rennerix.mtrade.grinfeld.roman.entity.Firm;

import java.util.ArrayList;

public class JournalAdapter extends ArrayAdapter<Document> {
    private ArrayList<Document> documents;
    Drawable checkIcon = null;
    Drawable deleteIcon = null;
    Drawable warningIcon = null;
    int highlightColor = Color.YELLOW;
    Context context;
    /**
     * Payment gets its own field mapping and the credit lookup; every other kind shares the
     * general mapping.
     */
    AppConstants.ActionType documentKind;

    public JournalAdapter(Context context, int textViewResourceId, ArrayList<Document> objects, AppConstants.ActionType documentKind) {
        super(context, textViewResourceId, objects);
        this.documents = objects;
        this.context = context;
        // load icons
        checkIcon = ContextCompat.getDrawable(getContext(), R.mipmap.check_g);
        deleteIcon = ContextCompat.getDrawable(getContext(), R.mipmap.del_r);
        warningIcon = ContextCompat.getDrawable(getContext(), R.mipmap.check_y);
        // Replaces the yellow default, so titles that are neither reserved nor deleted use this
        // goldenrod colour.
        highlightColor = Color.parseColor("#DAA520");
        this.documentKind = documentKind;

    }

    static class JournalViewHolder {
        TextView title;
        TextView date;
        TextView sum;
        TextView weight;
        ImageView stateImage;
        ImageView weightImage;
        TextView serverType;
        TextView payType;

    }

    /**
     * A single holder field shared across calls; each getView either creates it or reloads it from
     * the row's tag before using it.
     */
    JournalViewHolder holder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_journal, null);
            holder = new JournalViewHolder();
            holder.title = (TextView) v.findViewById(R.id.jitem_title);
            holder.date = (TextView) v.findViewById(R.id.jitem_date);
            holder.sum = (TextView) v.findViewById(R.id.jitem_sum);
            holder.weight = (TextView) v.findViewById(R.id.jitem_weight);
            holder.stateImage = (ImageView) v.findViewById(R.id.jitem_imageState);
            holder.weightImage = (ImageView) v.findViewById(R.id.jitem_imageWeight);
            holder.serverType = (TextView) v.findViewById(R.id.txt_type_server);
            holder.payType = (TextView) v.findViewById(R.id.txt_type_pay);
            v.setTag(holder);
        } else {
            holder = (JournalViewHolder) v.getTag();
        }

        Document p = documents.get(position);
        // A null entry returns the view as it is, so a recycled row keeps the previous document's
        // text.
        if (p == null) {
            return v;
        }
        // title
        if (holder.title != null) {
            int color;
            // Reserved titles turn cyan, deleted titles red, and any other value uses
            // highlightColor.
            switch (p.isHighLight) {
                case Document.RESERVED:
                    color = Color.CYAN;
                    break;
                case Document.DELETED:
                    color = Color.RED;
                    break;
                default:
                    color = highlightColor;
                    break;
            }
            holder.title.setText(p.getCaption());
            holder.title.setTextColor(color);
        }
        String paymentString = "";
        if(documentKind == AppConstants.ActionType.Payment) {
            holder.date.setText(p.getFieldLeft());
            holder.sum.setText(p.getFieldCenter());
                    // заполняем поле:
            //Фирма | тип оплаты.
            ArrayList<String> paymentList = loadPaymentInfo(p.mTag);
            if(paymentList != null && paymentList.size() > 0) {
                // An empty firm number skips the firm lookup. A firm that cannot be loaded also
                // drops only the name, and the pay type is still added.
                if(!paymentList.get(0).equals("")) {
                    Firm firm = Firm.load(context, Short.parseShort(paymentList.get(0)));
                    if(firm != null) {
                        paymentString += " | " + firm.getName();
                    }
                }
                paymentString += " | Тип оплаты: " + paymentList.get(1);
            }
            // Set even when the document has no credit info rows, so a recycled row loses the
            // previous document's firm and pay type.
            holder.weight.setText(paymentString);

            holder.weightImage.setVisibility(View.GONE);
        }else {
            // Orders get "| П" for typeMoney 1 and "| Н" for typeMoney 2; any other value sets the
            // payType text to empty.
            if(documentKind == AppConstants.ActionType.Order) {
                if (p.getTypeMoney() == 1) {
                    paymentString +=  "| П";
                }else if (p.getTypeMoney() == 2) {
                    paymentString +=  "| Н";
                }
                holder.payType.setText(paymentString);
            }

            // Values other than 0, 1 and 2 leave serverType's visibility and text as the recycled
            // row had them.
            switch (p.getTypeReserveServer())
            {
                case 0:
                    holder.serverType.setVisibility(View.GONE) ;
                    break;
                case 1:
                    holder.serverType.setVisibility(View.VISIBLE) ;
                    holder.serverType.setText("| APP");
                    break;
                case 2:
                    holder.serverType.setVisibility(View.VISIBLE)  ;
                    holder.serverType.setText("| IIS");
                    break;
            }




            // Outside Payment, the date field shows mTag, the sum field shows fieldLeft and the
            // weight field shows fieldCenter, and the weight icon is shown again after a Payment
            // row may have hidden it.
            holder.weightImage.setVisibility(View.VISIBLE);
            holder.date.setText(p.mTag);
            if (holder.sum != null) {
                holder.sum.setText(p.getFieldLeft());
            }
            if (holder.weight != null) {
                holder.weight.setText(p.getFieldCenter());
            }
        }

        if(holder.stateImage != null) {
            Drawable iconToShow = null;
            switch (p.isHighLight) {
                case Document.RESERVED:
                    iconToShow = checkIcon;
                    break;
                case Document.DELETED:
                    iconToShow = deleteIcon;
                    break;
                default:
                    iconToShow = warningIcon;
                    break;
            }

            // iconToShow is null only when the loaded drawable was null; then the previous image
            // stays.
            if(iconToShow != null) {
                holder.stateImage.setImageDrawable(iconToShow);
            }
        }
        return v;
    }


    private ArrayList<String> loadPaymentInfo(String numdoc) {

        ArrayList<String> paymentInfo = new ArrayList<>(); // номер фирмы и тип оплаты
        Cursor cursor = null;

        try {

            // get db
            MyApp app = (MyApp) context.getApplicationContext();

            String whereClause = String.format("%s = ?", "NumDoc");
            // Selects every column of ClientCreditInfo rows whose NumDoc equals the given document
            // number, passed as a bound argument.
            cursor = app.getDatabase().query("ClientCreditInfo", null,
                    whereClause, new String[]{numdoc}, null, null, null);

            // Each row adds two entries, firm then pay type, so the list length is always even.
            while (cursor.moveToNext()) {

                String firmNum = cursor.getString(cursor.getColumnIndex("Firma"));
                String typePay = cursor.getString(cursor.getColumnIndex("DocType"));

                paymentInfo.add(firmNum);
                paymentInfo.add(typePay);
            }

        } catch (Exception e) {
            AppUtils.logError("#JournalAdapter", e.toString());
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return paymentInfo;
    }

}
