/*
 * Fills the result screen only from its Bundle arguments. It picks the Arabic or English title and
 * details by the device locale, puts each price into its string resource in place of the "xxx"
 * marker, loads the photo with Glide and paints the whole view in the given background colour.
 */
package net.brivaria.dietfix;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

/**
 * Shows the package that HelpMeSelectPackageFragment's Continue hands in its arguments.
 */
public class ResultPackageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.result_package, container, false);
        Bundle args = requireArguments();
        boolean ar = AppHelper.isAr(requireContext());
        ((TextView) v.findViewById(R.id.tv_title)).setText(args.getString(ar ? "titleAr" : "titleEn"));
        ((TextView) v.findViewById(R.id.tv_details)).setText(args.getString(ar ? "detailsAr" : "detailsEn"));
        ((TextView) v.findViewById(R.id.tv_price)).setText(getString(R.string.price_xxx).replace("xxx", args.getString("price")));
        ((TextView) v.findViewById(R.id.tv_price_after_discount)).setText(
                getString(R.string.price_after_discount_xxx).replace("xxx", args.getString("price_after_discount")));
        Glide.with(this).load(args.getString("photo")).placeholder(R.drawable.placeholder)
                .into((ImageView) v.findViewById(R.id.iv_photo));
        // Color.parseColor accepts forms such as "#RRGGBB"; empty or unknown text throws
        // IllegalArgumentException, so the argument must hold a valid colour.
        v.setBackgroundColor(Color.parseColor(args.getString("background_color")));
        return v;
    }
}
