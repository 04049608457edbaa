/*
 * Builds the screen only from its Bundle arguments. The rate button posts a JSON body holding the
 * stored api_token, the item id and the bar's rating through the shared Volley queue. The reply is
 * parsed as JSON: status 200 hands the result to the target fragment and pops the back stack, any
 * other status shows the server's message as a toast, and a network error is only logged. The
 * caller must set both the arguments and a target fragment before showing this screen.
 */
package net.brivaria.dietfix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Shows a food item that MealsSelection hands in its arguments and sends the user's rating of it.
 * On success the result goes back to the target fragment (request code, RESULT_OK, with item_count,
 * rb_id, new_rating and context) and the screen closes.
 */
public class RateFood extends Fragment {

    /**
     * The key under which the token is kept in the app's preferences, not the token itself.
     */
    private static final String API_TOKEN = "API_TOKEN";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rate_food, container, false);
        // Throws IllegalStateException when no arguments were set.
        Bundle args = requireArguments();
        boolean ar = AppHelper.isAr(requireContext());
        ((TextView) v.findViewById(R.id.tv_title)).setText(args.getString(ar ? "titleAr" : "titleEn"));
        ((TextView) v.findViewById(R.id.tv_details)).setText(args.getString(ar ? "detailsAr" : "detailsEn"));
        ((TextView) v.findViewById(R.id.tv_calories)).setText(args.getString("calories"));
        ((TextView) v.findViewById(R.id.tv_carbs)).setText(args.getString("carb"));
        ((TextView) v.findViewById(R.id.tv_fat)).setText(args.getString("fat"));
        ((TextView) v.findViewById(R.id.tv_protein)).setText(args.getString("protien"));
        // The image address is the arguments' prefix and file name joined as plain text.
        Glide.with(this).load(args.getString("prefix_photo_item") + args.getString("photo"))
                .placeholder(R.drawable.placeholder).into((ImageView) v.findViewById(R.id.iv_photo));

        RatingBar rb_rate = v.findViewById(R.id.rb_rate);
        // The rating argument must be numeric text: "4.5" shows four and a half stars, while null
        // or non-numeric text makes Float.parseFloat throw.
        rb_rate.setRating(Float.parseFloat(args.getString("rating")));
        v.findViewById(R.id.btn_rate).setOnClickListener(view -> {
            try {
                // The rating is sent as the text of a float, so four stars become "4.0".
                call_api_rate_item(String.valueOf(rb_rate.getRating()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        return v;
    }

    private void call_api_rate_item(String rating) throws JSONException {
        Bundle args = requireArguments();
        JSONObject jsonBody = new JSONObject();
        // When the preferences hold no token, org.json's put with a null value removes the key, so
        // the body then carries no api_token at all.
        jsonBody.put("api_token", requireContext().getSharedPreferences("net.brivaria.dietfix", Context.MODE_PRIVATE).getString(API_TOKEN, null));
        jsonBody.put("item_id", args.getString("id"));
        jsonBody.put("rating", rating);
        final String requestBody = jsonBody.toString();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://meals.example/api/v2/user/rateItem",
                response -> {
                    Log.d("DEBUGAPI", "Rate Item API >>> " + response);
                    try {
                        JSONObject resp_obj = new JSONObject(response);
                        // A reply without a numeric status makes getInt throw JSONException, which
                        // the catch below only prints.
                        if (resp_obj.getInt("status") == 200) {
                            Intent result = new Intent();
                            result.putExtra("item_count", args.getInt("item_count"));
                            result.putExtra("rb_id", args.getInt("rb_id"));
                            result.putExtra("new_rating", rating);
                            result.putExtra("context", args.getString("context"));
                            // getTargetFragment is dereferenced here, so a target must have been
                            // set; the result goes straight to it with this screen's request code,
                            // and the pop then shows it again.
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
                            getParentFragmentManager().popBackStack();
                        } else {
                            Toast.makeText(getActivity(), resp_obj.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> Log.e("VOLLEY", error.toString())) {
            @Override
            public String getBodyContentType() {
                // The JSON content type goes with the overridden body below, which replaces
                // StringRequest's default form parameters with the raw JSON text.
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return requestBody.getBytes(StandardCharsets.UTF_8);
            }
        };
        // With caching off, every rating post goes to the network.
        stringRequest.setShouldCache(false);
        // getActivity is null once the screen has been left; MySingleton then returns the queue it
        // already holds.
        MySingleton.getInstance(getActivity()).addToRequestque(stringRequest);
    }
}
