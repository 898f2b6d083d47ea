/*
 * Builds one page of a goods detail pager from its arguments, or hands an order line to
 * GoodsQuantityFragment for editing when one is passed. For that handoff it gives the new fragment
 * its own arguments and target and replaces itself on the back stack; handedOver makes the next
 * onCreateView pop back instead. Otherwise, page 1 inflates a photo view and starts loading the
 * image, page 2 lists the goods' transit entries, and any other position lists label-value rows
 * built by infoRows.
 */
package com.rennerix.mtrade.grinfeld.roman.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.rennerix.mtrade.grinfeld.roman.AppUtils;
import com.rennerix.mtrade.grinfeld.roman.R;
import com.rennerix.mtrade.grinfeld.roman.adapter.ShipmentAdapter;
import com.rennerix.mtrade.grinfeld.roman.background.ImageLoadTask;
import com.rennerix.mtrade.grinfeld.roman.entity.Goods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A page of GoodsInfoFragment2's pager, chosen by "position": 0 "Информация" (the goods fields,
 * prices after "key_foreign"), 1 "Изображение" (the catalogue image), 2 "В пути" (the transit
 * list). Given an "order_item" instead (the edit item of OrderGoodsFragment's context menu), the
 * line is edited by GoodsQuantityFragment, which sends the edited "order_item" to this fragment's
 * target under its request code.
 */
public class GoodsInfoFragment extends Fragment {

    /**
     * Set once the order line has gone to GoodsQuantityFragment, so coming back here closes this
     * step too.
     */
    private boolean handedOver = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        // The order line takes precedence over position and goods. Both branches return null, so
        // this fragment draws nothing of its own in that case.
        if (args.getParcelable("order_item") != null) {
            if (!handedOver) {
                handedOver = true;
                Fragment quantityFragment = new GoodsQuantityFragment();
                quantityFragment.setArguments(args);
                // Passing on this fragment's target and request code lets GoodsQuantityFragment
                // answer the screen that opened this one, not this fragment.
                quantityFragment.setTargetFragment(getTargetFragment(), getTargetRequestCode());
                getFragmentManager().beginTransaction()
                        .replace(getId(), quantityFragment)
                        .addToBackStack(null)
                        .commit();
            } else {
                // popBackStack is asynchronous, so the null view returned below stands until the
                // pop is carried out.
                getFragmentManager().popBackStack();
            }
            return null;
        }

        Goods goods = args.getParcelable("goods");
        int position = args.getInt("position");

        if (position == 1) {
            View view = inflater.inflate(R.layout.fragment_photo_detaile, container, false);
            // An empty code skips the image request and leaves the layout's own preview in place.
            if (goods != null && goods.getCode().length() > 0) {
                loadImage(goods.getCode(), (ImageView) view.findViewById(R.id.image_preview));
            }
            return view;
        }

        // With no goods the empty ListView is still returned, so the pager always gets a view for
        // this page.
        ListView listView = new ListView(getActivity());
        if (goods != null) {
            if (position == 2) {
                listView.setAdapter(new ShipmentAdapter(getActivity(), R.layout.transit_item,
                        new ArrayList<>(goods.transitList())));
            } else {
                // Each row map has the keys "left" and "right", which are bound to tv_left and
                // tv_right of transit_item.
                listView.setAdapter(new SimpleAdapter(getActivity(),
                        infoRows(goods, args.getBoolean("key_foreign")), R.layout.transit_item,
                        new String[]{"left", "right"}, new int[]{R.id.tv_left, R.id.tv_right}));
            }
        }
        return listView;
    }

    private List<Map<String, String>> infoRows(Goods goods, boolean isForeign) {
        // The order of this array is the order of the rows on screen. The pack size uses Locale.US
        // with two decimals, so 12.5 is shown as 12.50 followed by the base measure, with a dot
        // whatever the device locale.
        String[][] rows = {
                {"Код", goods.getCode()},
                {"Наименование", goods.getNameFull()},
                {"Цена", AppUtils.formatPrice(goods.price(), isForeign)},
                {"Остаток", goods.getRestOnStore() + " " + goods.getBaseMeash()},
                {"В упаковке", String.format(Locale.US, "%.2f %s", goods.getNumInPack(), goods.getBaseMeash())},
                {"Квант", goods.getQuant() + " " + goods.getBaseMeash()},
                {"Вес", String.valueOf(goods.getWeight())},
                {"Описание", goods.getInfo()}};
        List<Map<String, String>> list = new ArrayList<>();
        for (String[] row : rows) {
            Map<String, String> item = new HashMap<>();
            item.put("left", row[0]);
            item.put("right", row[1]);
            list.add(item);
        }
        return list;
    }

    /**
     * The catalogue request of OrderGoodsFragment.showGoodsImage: the Base64 of the code, then the
     * code itself.
     */
    private void loadImage(String code, ImageView imageView) {
        // The base comes from the pref_catalog_url setting, falling back to the built-in default
        // when it is unset. code.getBytes() uses the platform default charset, and NO_WRAP keeps
        // the encoded value on one line.
        String url = AppUtils.getPrefStringOrDefault(getActivity(), R.string.pref_catalog_url,
                "https://catalog.example/get_images.php?secret=")
                + String.format("%s&id=%s&is_iframe=1",
                new String(Base64.encode(code.getBytes(), Base64.NO_WRAP)), code);
        ImageLoadTask imageTask = new ImageLoadTask();
        // The image is set on the view captured here. The error toast is shown only while
        // getActivity() is non-null, so a page that has already been detached shows nothing.
        imageTask.setCallback((bitmap, error) -> {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else if (getActivity() != null) {
                AppUtils.showToast(getActivity(), error);
            }
        });
        imageTask.execute(url);
    }
}
