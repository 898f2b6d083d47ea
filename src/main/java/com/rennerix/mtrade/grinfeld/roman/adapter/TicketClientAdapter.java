/*
 * Adapts a list of client tickets to rows showing the ticket name, manager and amount. Row views
 * are cached in a TicketClientViewHolder stored as the view tag, and inflation goes through the
 * activity given to the constructor.
 */
package com.rennerix.mtrade.grinfeld.roman.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.entity.TicketClient;

import java.util.ArrayList;

/**
 * Адаптер заявок клиента,
 * сам макет принадлежит TicketClientViewHolder
 */
public class TicketClientAdapter extends BaseAdapter {


    private Activity activity;
	private ArrayList<TicketClient> tickets;

    public TicketClientAdapter(Activity activity,
                               ArrayList<TicketClient> tickets) {
        this.activity = activity;
        this.tickets = tickets;
    }

	@Override
	public TicketClient getItem(int pos) {
		return tickets.get(pos);
	}

	@Override
	public int getCount() {
		// Reads the list size directly, so the list must be non-null.
		return tickets.size();
	}

	@Override
	public long getItemId(int pos) {
		// Every row reports id 0, so ids can't tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		TicketClientViewHolder viewHolder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.item_ticket_client, null);

			viewHolder = new TicketClientViewHolder();
			viewHolder.amountView = (TextView) vi.findViewById(R.id.txtTicketAmount);
			viewHolder.managerView = (TextView) vi.findViewById(R.id.txtTicketManager);
			viewHolder.nameView = (TextView) vi.findViewById(R.id.txtTicketName);
            vi.setTag(viewHolder);
		} else{
		    // A recycled view carries the holder set when it was inflated.
		    viewHolder = (TicketClientViewHolder) vi.getTag();
        }

			// getItem reads the constructor's list at this position.
			TicketClient ticket = getItem(position);

			viewHolder.nameView.setText(ticket.getNameTicket());
			viewHolder.managerView.setText(ticket.getManager());
			// The amount gets a fixed " Р" suffix, e.g. 1500 shows as "1500 Р".
			viewHolder.amountView.setText(ticket.getAmount() + " Р");


		return vi;
	}

	/**
	 * Caches a row's three text views so binds avoid findViewById.
	 */
	static private class TicketClientViewHolder{
		TextView nameView;
		TextView managerView;
		TextView amountView;
    }

}
