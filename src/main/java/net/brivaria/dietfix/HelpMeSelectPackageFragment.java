/*
 * Lets a user narrow down to one diet package. Once the view is created, it fetches a tree of
 * questions and packages from the server. Taps on five purpose labels then fill
 * ll_questions_container, either with a chain of yes/no question cards or with a list of option
 * cards. The API callback parses three question sets into DietPurpose objects and two flat package
 * lists, and the purpose taps read those, so cards appear only after the response has been
 * handled. Answers grow or trim the chain through the shared counter field. A chain ends by
 * storing one Package in Selected_Package and showing the continue button, which copies that
 * package into arguments for ResultPackageFragment.
 */
package net.brivaria.dietfix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in fields shared by the tap handlers and the network callback, so the order in
 * which taps and the response arrive decides what the handlers see.
 */
public class HelpMeSelectPackageFragment extends Fragment {
    View v;
    Context ctx;
    SharedPreferences sharedPrefs;
    SharedPreferences.Editor editor;
    String context;
    String title;
    String content;
    String language;
    /**
     * The purpose taps set this: 0 gradual weight loss, 1 fast weight loss, 2 weight gain, 3
     * special cases, 4 single meals. add_question_card and add_options_card branch on it.
     */
    int flag_diet_purpose = 0; // depend on which button is clicked.

    FragmentManager fragmentManager;
    private static final String API_TOKEN = "API_TOKEN";
    /**
     * Read from shared preferences in onCreateView and sent twice: in the request URL's query
     * string and in the JSON body.
     */
    String api_token = "";
    ProgressDialog pd;
    String json_url;

    //////////////// FRAG Views
    TextView toolbarTextView;
    TextView tv_yes;
    TextView tv_no;
    TextView tv_question;
    LinearLayout ll_no;
    LinearLayout ll_yes;
    CardView cv_question;
    ImageView iv_no;
    ImageView iv_yes;
    TextView tv_fast_weight_loss;
    TextView tv_gradual_weight_loss;
    TextView tv_weight_gain;
    TextView tv_special_cases;
    TextView tv_single_meals;
    Button btn_continue;

    // screen views
    TextView tv_content;


    /**
     * Each of the three is assigned by process_questions_JSONObject once the response parses.
     * Until then it is null, and the matching purpose tap adds no card.
     */
    DietPurpose DietPurpose_Gradual_Weight_Loss;
    DietPurpose DietPurpose_Fast_Weight_Loss;
    DietPurpose DietPurpose_Weight_Gain;

    //////////////////////////////////////////////////////////////////
    LinearLayout ll_questions_container;
    /**
     * Every inflated question or option card is appended here as well as to the container.
     */
    ArrayList<View> question_cards = new ArrayList<>();
    /**
     * Set by an option tap or by an answer that ends the chain. The continue button reads it. It
     * stays null until the first such tap.
     */
    Package Selected_Package = null;

    /**
     * Both lists are filled by process_multi_options_JSONArray and shown as option cards for
     * purposes 3 and 4.
     */
    ArrayList<Package> arrayList_special_cases = new ArrayList<>();
    ArrayList<Package> arrayList_single_meals = new ArrayList<>();
    /**
     * In the question flow this is the index of the next question. A new card takes it as its id
     * before it is incremented, and remove_all_next_questions lowers it once per removed card. In
     * the option flow it counts cards and indexes the single_meals string array. Every purpose tap
     * resets it to 0.
     */
    int counter=0;
    int card_counter=0;
    /**
     * Number of question keys for the current purpose, refreshed each time a card is added. Answer
     * handlers compare it with counter to decide whether another card may follow.
     */
    int questions_count=0;


    ///////////////////////////////////////////////////////////////////

    // Called (e.g. inside a View Pager) to indicate whether this fragment is visible to the user or not.
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When the fragment turns visible while it is already resumed, no lifecycle callback
        // fires, so onResume is called here by hand.
        if (isVisibleToUser) {
            if (isResumed()) { // fragment be visible...
                onResume();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A hidden fragment returns here. Nothing else follows the check, so both paths end the
        // same way.
        if (!getUserVisibleHint()) {
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, so the fragment manager attaches the view. v must be set
        // before initViews, which looks up every view through it.
        v = inflater.inflate(R.layout.help_me_select_package_screen, container, false);
        ctx = getActivity();
        ////////////////////// shared preferences
        sharedPrefs = ctx.getSharedPreferences("net.brivaria.dietfix",Context.MODE_PRIVATE);
        // Gives null when no token has been saved.
        api_token = sharedPrefs.getString(API_TOKEN,null);
        editor = sharedPrefs.edit();
        // Kept for the continue button, which adds ResultPackageFragment through it.
        fragmentManager = getFragmentManager();

        // initViews also starts the API request, so a request goes out each time the view is
        // created.
        initViews();

        // The toolbar title belongs to the activity's layout, so it is looked up there and not in
        // v.
        toolbarTextView =  getActivity().findViewById(R.id.toolbar_title);
        toolbarTextView.setText(ctx.getString(R.string.help_me_select_package));

        return v;
    }
    private void initViews(){
        ll_questions_container = v.findViewById(R.id.ll_questions_container);
        tv_fast_weight_loss = v.findViewById(R.id.tv_fast_weight_loss);
        tv_gradual_weight_loss = v.findViewById(R.id.tv_gradual_weight_loss);
        tv_weight_gain = v.findViewById(R.id.tv_weight_gain);
        tv_special_cases = v.findViewById(R.id.tv_special_cases);
        tv_single_meals = v.findViewById(R.id.tv_single_meals);

        btn_continue = v.findViewById(R.id.btn_continue);


        // Both colours are resolved once and captured by the five purpose handlers.
        final int white_color = ctx.getResources().getColor(R.color.white);
        final int blue_color = ctx.getResources().getColor(R.color.colorPrimary);

        // Every purpose handler follows the same steps: set the flag, hide continue, fill the
        // tapped label blue and turn the other four white, reset counter, clear the container,
        // then build the first card.
        tv_fast_weight_loss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flag_diet_purpose=1;
                btn_continue.setVisibility(View.GONE);

                tv_special_cases.setBackgroundResource(R.drawable.border_white_fill);
                tv_special_cases.setTextColor(blue_color);
                tv_single_meals.setBackgroundResource(R.drawable.border_white_fill);
                tv_single_meals.setTextColor(blue_color);

                tv_fast_weight_loss.setBackgroundResource(R.drawable.border_blue_fill);
                tv_gradual_weight_loss.setBackgroundResource(R.drawable.border_white_fill);
                tv_fast_weight_loss.setTextColor(white_color);
                tv_gradual_weight_loss.setTextColor(blue_color);

                tv_weight_gain.setBackgroundResource(R.drawable.border_white_fill);
                tv_weight_gain.setTextColor(blue_color);

                // Resetting counter and emptying the container before adding the first card gives
                // that card id 0 at child index 0. remove_all_next_questions relies on a card's id
                // equalling its child index.
                counter=0;
                ll_questions_container.removeAllViews();
                // Before the response is parsed this field is null, so the tap only repaints the
                // labels.
                if (DietPurpose_Fast_Weight_Loss != null) {
                    add_question_card(0); // add the first question.
                }
            }
        });

        tv_gradual_weight_loss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flag_diet_purpose=0;
                btn_continue.setVisibility(View.GONE);

                tv_special_cases.setBackgroundResource(R.drawable.border_white_fill);
                tv_special_cases.setTextColor(blue_color);

                tv_gradual_weight_loss.setBackgroundResource(R.drawable.border_blue_fill);
                tv_fast_weight_loss.setBackgroundResource(R.drawable.border_white_fill);

                tv_gradual_weight_loss.setTextColor(white_color);
                tv_fast_weight_loss.setTextColor(blue_color);
                tv_single_meals.setBackgroundResource(R.drawable.border_white_fill);
                tv_single_meals.setTextColor(blue_color);
                tv_weight_gain.setBackgroundResource(R.drawable.border_white_fill);
                tv_weight_gain.setTextColor(blue_color);

                counter=0;
                ll_questions_container.removeAllViews();
                if (DietPurpose_Gradual_Weight_Loss != null) {
                    add_question_card(0); // add the first question.
                }
            }
        });

        tv_weight_gain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flag_diet_purpose=2;
                btn_continue.setVisibility(View.GONE);

                tv_gradual_weight_loss.setBackgroundResource(R.drawable.border_white_fill);
                tv_fast_weight_loss.setBackgroundResource(R.drawable.border_white_fill);

                tv_gradual_weight_loss.setTextColor(blue_color);
                tv_fast_weight_loss.setTextColor(blue_color);

                tv_special_cases.setBackgroundResource(R.drawable.border_white_fill);
                tv_special_cases.setTextColor(blue_color);
                tv_single_meals.setBackgroundResource(R.drawable.border_white_fill);
                tv_single_meals.setTextColor(blue_color);

                tv_weight_gain.setBackgroundResource(R.drawable.border_blue_fill);
                tv_weight_gain.setTextColor(white_color);

                counter=0;
                ll_questions_container.removeAllViews();
                // Same guard as the other two question purposes: no card is added until the
                // weight-gain data exists.
                if (DietPurpose_Weight_Gain != null) {
                    add_question_card(0); // add the first question.
                }
            }
        });

        tv_special_cases.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flag_diet_purpose=3;
                btn_continue.setVisibility(View.GONE);

                tv_gradual_weight_loss.setBackgroundResource(R.drawable.border_white_fill);
                tv_fast_weight_loss.setBackgroundResource(R.drawable.border_white_fill);

                tv_gradual_weight_loss.setTextColor(blue_color);
                tv_fast_weight_loss.setTextColor(blue_color);

                tv_weight_gain.setBackgroundResource(R.drawable.border_white_fill);
                tv_weight_gain.setTextColor(blue_color);

                tv_single_meals.setBackgroundResource(R.drawable.border_white_fill);
                tv_single_meals.setTextColor(blue_color);

                tv_special_cases.setBackgroundResource(R.drawable.border_blue_fill);
                tv_special_cases.setTextColor(white_color);


                counter = 0;
                // Option cards need no parsed check. The lists start empty, so before the response
                // arrives the container simply stays empty.
                ll_questions_container.removeAllViews();

                add_options_card(arrayList_special_cases);
            }
        });
        tv_single_meals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flag_diet_purpose=4;
                btn_continue.setVisibility(View.GONE);

                tv_gradual_weight_loss.setBackgroundResource(R.drawable.border_white_fill);
                tv_fast_weight_loss.setBackgroundResource(R.drawable.border_white_fill);

                tv_gradual_weight_loss.setTextColor(blue_color);
                tv_fast_weight_loss.setTextColor(blue_color);

                tv_weight_gain.setBackgroundResource(R.drawable.border_white_fill);
                tv_weight_gain.setTextColor(blue_color);

                tv_special_cases.setBackgroundResource(R.drawable.border_white_fill);
                tv_special_cases.setTextColor(blue_color);

                tv_single_meals.setBackgroundResource(R.drawable.border_blue_fill);
                tv_single_meals.setTextColor(white_color);

                counter=0;
                // counter must be 0 at this point, because add_options_card uses it to pick Arabic
                // single-meal titles from position 0 onward.
                ll_questions_container.removeAllViews();

                add_options_card(arrayList_single_meals);
            }
        });


        cv_question = v.findViewById(R.id.cv_question);
        tv_question = v.findViewById(R.id.tv_question);
        //Fetching JSON
        try
        {
            // The catch covers only building the JSON body. The network outcome arrives later in
            // the request listeners.
            call_api_help_me_select_package();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }


        // The button is made visible only in handlers that also set Selected_Package, and every
        // purpose tap hides it again.
        btn_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("DEBUGAPI","Selected_Package >>> "+Selected_Package.titleEn);
                Log.d("DEBUGAPI","Selected_Package >>> "+Selected_Package.id);
                Log.d("DEBUGAPI","Selected_Package >>> "+ Selected_Package.price_after_discount);

                ResultPackageFragment fragment = new ResultPackageFragment();
                // Each package field is copied into the bundle as a string under its own key, so
                // the result screen receives the values and not the Package object.
                Bundle bundle = new Bundle();
                bundle.putString("id", Selected_Package.getId());
                bundle.putString("titleAr", Selected_Package.getTitleAr());
                bundle.putString("titleEn", Selected_Package.getTitleEn());
                bundle.putString("detailsAr", Selected_Package.getDetailsAr());
                bundle.putString("detailsEn", Selected_Package.getDetailsEn());
                bundle.putString("price", Selected_Package.getPrice());
                bundle.putString("price_after_discount", Selected_Package.getPrice_after_discount());
                bundle.putString("active", Selected_Package.getActive());
                bundle.putString("show_mobile", Selected_Package.getShow_mobile());
                bundle.putString("photo", Selected_Package.getPhoto());
                bundle.putString("background_color", Selected_Package.getBackground_color());

                fragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                        android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                // add keeps this fragment under the result screen instead of replacing it, and
                // addToBackStack lets Back pop the result and return to the answered cards.
                fragmentTransaction.add(R.id.content_container, fragment).addToBackStack(null).commit();

            }
        });
    }
    /**
     * Appends one option card per package, in list order. The three lists are parallel: index i in
     * each holds a view of the same card. That lets a tap treat the batch as a single-choice
     * group.
     */
    private void add_options_card(ArrayList<Package> packages){
        final ArrayList<LinearLayout> arrayList_ll_options = new ArrayList<>();
        final ArrayList<TextView> arrayList_tv_options     = new ArrayList<>();
        final ArrayList<ImageView> arrayList_iv_options    = new ArrayList<>();

        for (final Package dietPackage:packages) {

            // generate an option card for each package ...

            final View v = View.inflate(getActivity(), R.layout.diet_option_card, null);
            ll_questions_container.addView(v);
            question_cards.add(v);
            AppHelper.expand(v);
            // 10dp is converted to pixels for the current screen density, and the cast truncates.
            // For example, density 2.625 gives 26.25, which becomes a 26px bottom margin.
            int px_10_dp= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,getResources().getDisplayMetrics());
            // The cast succeeds because addView has already given the view the LinearLayout's
            // default params, a MarginLayoutParams subclass. Before addView, a view inflated with
            // a null root has no params.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
            layoutParams.setMargins(0,0,0,px_10_dp);
            v.requestLayout();
            final LinearLayout ll_option  = v.findViewById(R.id.ll_option);
            final ImageView iv_option     = v.findViewById(R.id.iv_option);
            final TextView tv_option      = v.findViewById(R.id.tv_option);

            arrayList_ll_options.add(ll_option);
            arrayList_iv_options.add(iv_option);
            arrayList_tv_options.add(tv_option);

            if (AppHelper.isAr(ctx)){
                tv_option.setText(dietPackage.titleAr);
            }else {
                tv_option.setText(dietPackage.titleEn);
            }
            // For single meals in Arabic, the label comes from the single_meals string array at
            // position counter; the third package, for example, takes element 2. The same text is
            // written into the package's titleAr, so the continue bundle carries it. The array
            // needs at least as many entries as there are packages.
            if (flag_diet_purpose==4){
                if (AppHelper.isAr(ctx)){
                    tv_option.setText(ctx.getResources().getStringArray(R.array.single_meals)[counter]);
                    dietPackage.titleAr = ctx.getResources().getStringArray(R.array.single_meals)[counter];
                }
            }
            // A tap picks this card's package, unchecks every card of the batch and then checks
            // the tapped one, so exactly one stays checked.
            ll_option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Selected_Package = dietPackage;

                    int arrayList_ll_options_size = arrayList_ll_options.size();
                    for (int i=0;i<arrayList_ll_options_size;i++){
                        toggle_option_selection(arrayList_iv_options.get(i),arrayList_tv_options.get(i),0);
                    }
                    toggle_option_selection(iv_option,tv_option,1);
                    btn_continue.setVisibility(View.VISIBLE);
                }
            });
            // Advances to the next string-array position for the next package.
            counter++;
        }
    }
    /**
     * Builds the card for question counter of the current purpose, wires its yes and no answers,
     * and advances counter. The answer handlers call it again, so the chain grows one card per
     * answer.
     */
    private void add_question_card(final int curQ){
        card_counter+=1;
        QuestionPackages qp = null;
        // Inflated with a null root and appended at the end of the container, so the new card's
        // child index equals the number of cards already shown.
        final View child = View.inflate(getActivity(), R.layout.question_card, null);
        ll_questions_container.addView(child);
        question_cards.add(child);
        AppHelper.expand(child);
        // The id is the question index before counter advances. Because the container starts empty
        // for each purpose and cards are appended in order, the id also equals the card's child
        // index.
        child.setId(counter);
        // Same 10dp bottom margin as the option cards, applied after addView for the same reason.
        int px_10_dp= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,getResources().getDisplayMetrics());
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)child.getLayoutParams();
        layoutParams.setMargins(0,0,0,px_10_dp);
        child.requestLayout();
        final ImageView iv_no   = child.findViewById(R.id.iv_no);
        final ImageView iv_yes  = child.findViewById(R.id.iv_yes);
        final LinearLayout ll_no     = child.findViewById(R.id.ll_no);
        final LinearLayout ll_yes    = child.findViewById(R.id.ll_yes);
        final TextView tv_no     = child.findViewById(R.id.tv_no);
        final TextView tv_question     = child.findViewById(R.id.tv_question);
        final TextView tv_yes = child.findViewById(R.id.tv_yes);


        // Only purposes 0 to 2 reach this method. For any other value qp stays null and the reads
        // below throw. The DietPurpose fields are null until the API response has been parsed, and
        // the purpose taps add no card until then.
        // counter indexes both questions_keys and question_packages, so the two lists must stay
        // aligned.
        if (flag_diet_purpose==0){
            questions_count=DietPurpose_Gradual_Weight_Loss.questions_keys.size(); // number of questions at current level

            qp = DietPurpose_Gradual_Weight_Loss.question_packages.get(counter); // gets the yes or no packages.
        }else if (flag_diet_purpose==1){
            questions_count=DietPurpose_Fast_Weight_Loss.questions_keys.size(); // number of questions at current level

            qp = DietPurpose_Fast_Weight_Loss.question_packages.get(counter); // gets the yes or no packages.
        }else if (flag_diet_purpose==2){
            questions_count=DietPurpose_Weight_Gain.questions_keys.size(); // number of questions at current level
            qp = DietPurpose_Weight_Gain.question_packages.get(counter); // gets the yes or no packages.
        }

        // Captured as finals for the answer handlers. The chosen list's first package becomes the
        // selection when the chain ends on that answer.
        final ArrayList<Package> yes_packs = qp.yes_packages;
        final ArrayList<Package> no_packs = qp.no_packages;
        final Question question = qp.question;

        // the second Fast_Weight_Loss question is answered with "calorie_controlled" / "low_carb" instead of yes / no
        if (flag_diet_purpose==1&&counter==1){
            tv_yes.setText(R.string.calorie_controlled);
            tv_no.setText(R.string.low_carb);
        }

        /////////////////// FILL THE QUESTION CARD
        final int yes_packages_count = qp.yes_packages.size();
        final int no_packages_count = qp.no_packages.size();

        if (AppHelper.isAr(ctx)){
            tv_question.setText(question.getTitleAr());
        }else {
            tv_question.setText(question.getTitleEn());
        }

        // generate new card ONLY when (1) the answer has more than 1 package
        //                             (2) there are still more questions (questions size > counter)

        counter+=1;

        /// SET THE on CLICK ACTION ...
        iv_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle_radio_button_selection(iv_no,iv_yes,tv_no,tv_yes,ll_no,ll_yes);
                // A changed answer first removes the cards after this one, which lowers counter
                // to the index of the question right after this card. For example, with 3
                // questions, answering card 0 reads counter 1, and 3 > 1 allows card 1. A single
                // package ends the chain because the answer then names exactly one package.
                remove_all_next_questions(child.getId());

                if (no_packages_count>1 && questions_count>counter)
                {// create the next question
                    add_question_card(counter);
                    btn_continue.setVisibility(View.GONE);
                }
                else
                {// otherwise, the chain ends with this answer
                    btn_continue.setVisibility(View.VISIBLE);
                    // Ending the chain needs at least one package in the answered list, because
                    // get(0) on an empty list throws IndexOutOfBoundsException.
                    Selected_Package = no_packs.get(0); // ensures that only one package will be displayed
                }
            }
        });

        // Mirrors the no handler but uses the yes count and the yes packages.
        iv_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle_radio_button_selection(iv_yes,iv_no,tv_yes,tv_no,ll_yes,ll_no);
                remove_all_next_questions(child.getId());

                if (yes_packages_count>1  && questions_count>counter)
                {// create the next question ...
                    add_question_card(counter);
                    btn_continue.setVisibility(View.GONE);

                }
                else
                {// otherwise, the chain ends with this answer
                    Selected_Package = yes_packs.get(0); // ensures that only one package will be displayed
                    btn_continue.setVisibility(View.VISIBLE);

                }
            }
        });

        // The row, its text and its image share the same handling, so a tap anywhere on one answer
        // side counts. toggle_radio_button_selection then disables all three views of the picked
        // side.
        ll_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle_radio_button_selection(iv_no,iv_yes,tv_no,tv_yes,ll_no,ll_yes);
                remove_all_next_questions(child.getId());

                if (no_packages_count>1 && questions_count>counter)
                {// create the next question
                    add_question_card(counter);
                    btn_continue.setVisibility(View.GONE);

                }
                else
                {// otherwise, the chain ends with this answer
                    Selected_Package = no_packs.get(0); // ensures that only one package will be displayed
                    btn_continue.setVisibility(View.VISIBLE);

                    Log.d("DEBUGAPI","No packages >>"+ no_packs.get(0).titleEn);
                }
            }
        });

        ll_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle_radio_button_selection(iv_yes,iv_no,tv_yes,tv_no,ll_yes,ll_no);
                remove_all_next_questions(child.getId());

                if (yes_packages_count>1  && questions_count>counter)
                {// create the next question ...
                    add_question_card(counter);
                    btn_continue.setVisibility(View.GONE);
                }
                else
                {// otherwise, the chain ends with this answer
                    Selected_Package = yes_packs.get(0); // ensures that only one package will be displayed
                    btn_continue.setVisibility(View.VISIBLE);

                    Log.d("DEBUGAPI","Yes packages >>"+yes_packs.get(0).titleEn);
                }
            }
        });

        // Text tap on the no side, with the same trim-then-extend-or-finish steps as the image and
        // row taps.
        tv_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle_radio_button_selection(iv_no,iv_yes,tv_no,tv_yes,ll_no,ll_yes);
                remove_all_next_questions(child.getId());

                if (no_packages_count>1  && questions_count>counter)
                {// create the next question ...
                    add_question_card(counter);
                    btn_continue.setVisibility(View.GONE);
                }
                else
                {
                    Selected_Package = no_packs.get(0); // ensures that only one package will be displayed

                    btn_continue.setVisibility(View.VISIBLE);
                    Log.d("DEBUGAPI","No packages >>"+no_packs.get(0).titleEn);

                }
            }
        });

        // Text tap on the yes side, with the same steps as the other yes taps.
        tv_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle_radio_button_selection(iv_yes,iv_no,tv_yes,tv_no,ll_yes,ll_no);
                remove_all_next_questions(child.getId());

                if (yes_packages_count>1 && questions_count>counter)
                {// create the next question ...
                    add_question_card(counter);
                    btn_continue.setVisibility(View.GONE);
                }
                else
                {// otherwise, the chain ends with this answer
                    Selected_Package = yes_packs.get(0); // ensures that only one package will be displayed

                    btn_continue.setVisibility(View.VISIBLE);

                    Log.d("DEBUGAPI","Yes packages >>"+yes_packs.get(0).titleEn);

                }
            }
        });
    }

    /**
     * Trims the chain back to card curQ and lowers counter once per removed card. For example,
     * with cards 0 to 3 and counter at 4, answering card 1 removes children 3 and 2 and leaves
     * counter at 2, the index of the next question.
     */
    private void remove_all_next_questions(int curQ){
        // REMOVE ALL SUBSEQUENT CARDS from the curQ till reaching the latest card
        Log.d("DEBUGAPI","ll_questions_container.getChildCount() >>"+ll_questions_container.getChildCount());
        Log.d("DEBUGAPI","curQ >>"+curQ);
        Log.d("DEBUGAPI","counter >>"+counter);
        // Walking from the last child to the first means a removal never shifts the indices still
        // to be visited.
        for (int i=ll_questions_container.getChildCount()-1;i>=0;i--){
            if (i>curQ){
                // The collapse is started on the view just before it is removed from the
                // container.
                AppHelper.collapse(ll_questions_container.getChildAt(i));
                ll_questions_container.removeView(ll_questions_container.getChildAt(i));
                counter-=1;
            }else if (curQ==0 && ll_questions_container.getChildCount()>1){

                // This branch runs for curQ 0 when more than one child remains at that point in
                // the walk. It removes the second child and lowers counter once.
                AppHelper.collapse(ll_questions_container.getChildAt(1));
                ll_questions_container.removeView(ll_questions_container.getChildAt(1));
                counter-=1;

            }
        }
    }

    /**
     * The first image, text and layout belong to the tapped answer. The tapped side becomes
     * unclickable so tapping it again does nothing, and the other side becomes clickable so the
     * answer can still be changed.
     */
    private void toggle_radio_button_selection(ImageView selected,ImageView un_selected,TextView tv_selected,TextView tv_un_selected,LinearLayout ll_selected,LinearLayout ll_un_selected){
        selected.setImageResource(R.drawable.ic_check);
        un_selected.setImageResource(R.drawable.ic_uncheck);

        // Colours are resolved on each call, so ctx must already be set; onCreateView assigns it.
        tv_selected.setTextColor(ctx.getResources().getColor(R.color.colorPrimary));
        tv_un_selected.setTextColor(ctx.getResources().getColor(R.color.gray3));

        ll_un_selected.setClickable(true);
        tv_un_selected.setClickable(true);
        un_selected.setClickable(true);

        ll_selected.setClickable(false);
        tv_selected.setClickable(false);
        selected.setClickable(false);
    }
    /**
     * operation 1 checks the option; any other value, 0 at every call site, unchecks it.
     */
    private void toggle_option_selection(ImageView iv_option,TextView tv_option,int operation){
        if (operation==1){ // select
            iv_option.setImageResource(R.drawable.ic_check);
            tv_option.setTextColor(ctx.getResources().getColor(R.color.colorPrimary));
        }else
        {
            iv_option.setImageResource(R.drawable.ic_uncheck);
            tv_option.setTextColor(ctx.getResources().getColor(R.color.gray3));
        }
    }

    /**
     * Shows a spinner and sends a GET to the package-selection endpoint with the token in the
     * query string and again in a JSON body. The listener parses the reply into the purpose fields
     * and lists. The spinner is dismissed on both success and error. JSONException can come only
     * from building the body.
     */
    private void call_api_help_me_select_package()throws JSONException{

        pd = new ProgressDialog(getActivity());
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(ctx.getString(R.string.processing_wait));
        pd.setIndeterminate(true);
        // The user can dismiss the spinner with Back. Nothing cancels the request, and the
        // listeners still call dismiss later.
        pd.setCancelable(true);
        pd.show();

        // This local shadows the field of the same name, which stays unset.
        String json_url = "https://meals.example/api/v2/user/helpMeChoosePackage?api_token="+api_token;
        // the token is left out of the log
        Log.d("DEBUGAPI", "json_url  >>> " + json_url.substring(0, json_url.indexOf('?')));

        // Body built once and captured by getBody below.
        final JSONObject jsonparams = new JSONObject();
        jsonparams.put("api_token", api_token);
        final String mRequestBody = jsonparams.toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, json_url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The spinner goes away before parsing, so a parse failure leaves no spinner on
                // screen.
                pd.dismiss();
                Log.d("DEBUGAPI", "Help Me Select Package API >>> " + response);

                String message = "";
                JSONObject root = null;

                // If the response is not valid JSON, root stays null, status stays 0 and the empty
                // message is shown.
                try {
                    root = new JSONObject(response);
                    // The message is read before the status so a non-200 reply can show it. If the
                    // message key is missing, root is still set and only the message stays empty.
                    message = root.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                int status = 0;
                try
                {
                    // A missing status key throws into the outer catch, so neither parsing nor a
                    // toast happens.
                    status = root == null ? 0 : root.getInt("status");
                    if (status == 200) {
                        try{
                            // All five sections are fetched before any is processed. One missing
                            // or mistyped key therefore skips all parsing, and every DietPurpose
                            // and list keeps its earlier value, null or empty on first load.
                            JSONObject data = root.getJSONObject("data");
                            JSONObject questionsAndPackage    = data.getJSONObject("questionsAndPackage");
                            JSONObject Gradual_Weight_Loss    = questionsAndPackage.getJSONObject("Gradual_Weight_Loss");
                            JSONObject Fast_Weight_Loss    = questionsAndPackage.getJSONObject("Fast_Weight_Loss");
                            JSONObject Weight_Gain            = questionsAndPackage.getJSONObject("Weight_Gain");
                            JSONArray Special_Cases           = questionsAndPackage.getJSONArray("Special_Cases");
                            JSONArray Single_Meals            = questionsAndPackage.getJSONArray("Single_Meals");

                            // These purpose numbers must match the flag values set by the purpose
                            // taps, since process_questions_JSONObject picks the field to fill
                            // from them.
                            process_questions_JSONObject(Gradual_Weight_Loss,0);
                            process_questions_JSONObject(Fast_Weight_Loss,1);
                            process_questions_JSONObject(Weight_Gain,2);

                            process_multi_options_JSONArray(Special_Cases,3);
                            process_multi_options_JSONArray(Single_Meals,4);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // For any status other than 200, the server's message is shown, or an
                        // empty toast if it was missing.
                        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                        toast.show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error listener runs instead of onResponse on failure, so it must dismiss the
                // spinner itself.
                Log.e("VOLLEY", error.toString());
                pd.dismiss();
                Toast.makeText(ctx, ctx.getString(R.string.request_failed), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // Returns the UTF-8 bytes of the JSON body. The null path runs only if the
                    // UTF-8 encoding is reported as unsupported.
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        // Responses are not cached, so each call reaches the server and the questions reflect the
        // current data.
        stringRequest.setShouldCache(false);
        // Queued on the shared queue from MySingleton. The listeners run later, after this method
        // has returned.
        MySingleton.getInstance(getActivity()).addToRequestque(stringRequest);
    }
    /**
     * Turns one purpose's object, keyed by question, into a DietPurpose. It holds the key names
     * and one QuestionPackages per entry that parsed, in keys() order. The card at question index
     * n shows entry n of question_packages.
     */
    private void process_questions_JSONObject(JSONObject jsonObject, int purpose){
        ArrayList<QuestionPackages> question_packages = new ArrayList<>();

        Iterator<String> x = jsonObject.keys();
        // each key holds an object with a 'question' object and the 'yes' and 'no' package arrays
        while (x.hasNext()){
            String question_key = x.next();
            ArrayList<Package> yes_packs = new ArrayList<>();
            ArrayList<Package> no_packs  = new ArrayList<>();

            try {
                // GET THE QUESTIONS
                JSONObject obj  = (JSONObject) jsonObject.get(question_key);
                JSONArray yes_packs_JArray = obj.getJSONArray("yes");
                JSONArray no_packs_JArray = obj.getJSONArray("no");
                JSONObject question_JObject =   obj.getJSONObject("question");
                Log.d("DEBUGAPI","yes_packs.length() >> "+yes_packs_JArray.length());
                Log.d("DEBUGAPI","no_packs.length() >> "+no_packs_JArray.length());
                Log.d("DEBUGAPI","------------ ");

                // FILL THE YES PACKAGES OBJECTS
                for (int i = 0; i < yes_packs_JArray.length(); i++) {
                    JSONObject json_package = yes_packs_JArray.getJSONObject(i);
                    String id = json_package.getString("id");
                    String titleAr = json_package.getString("titleAr");
                    String titleEn = json_package.getString("titleEn");
                    String detailsAr = json_package.getString("detailsAr");
                    String detailsEn = json_package.getString("detailsEn");
                    String price = json_package.getString("price");
                    String price_after_discount = json_package.getString("price_after_discount");
                    String active = json_package.getString("active");
                    String show_mobile = json_package.getString("show_mobile");
                    String photo = json_package.getString("photo");
                    String background_color = json_package.getString("background_color");

                    yes_packs.add(new Package(id, titleAr, titleEn, detailsAr, detailsEn, price, price_after_discount, active, show_mobile, photo, background_color));
                }
                // FILL THE NO PACKAGES OBJECTS
                for (int i = 0; i < no_packs_JArray.length(); i++) {
                    JSONObject json_package = no_packs_JArray.getJSONObject(i);
                    String id = json_package.getString("id");
                    String titleAr = json_package.getString("titleAr");
                    String titleEn = json_package.getString("titleEn");
                    String detailsAr = json_package.getString("detailsAr");
                    String detailsEn = json_package.getString("detailsEn");
                    String price = json_package.getString("price");
                    String price_after_discount = json_package.getString("price_after_discount");
                    String active = json_package.getString("active");
                    String show_mobile = json_package.getString("show_mobile");
                    String photo = json_package.getString("photo");
                    String background_color = json_package.getString("background_color");

                    no_packs.add(new Package(id, titleAr, titleEn, detailsAr, detailsEn, price, price_after_discount, active, show_mobile, photo, background_color));
                }
                // FILL THE QUESTION OBJECT
                String id = question_JObject.getString("id");
                String titleEn = question_JObject.getString("titleEn");
                String titleAr = question_JObject.getString("titleAr");
                String yes_pack = question_JObject.getString("yes_pack");
                String no_pack = question_JObject.getString("no_pack");

                Question question = new Question(id,titleEn,titleAr,yes_pack,no_pack);

                // Added only after everything for this key has parsed, so a QuestionPackages is
                // never half-filled.
                question_packages.add(new QuestionPackages(yes_packs,no_packs,question));

            }
            catch (JSONException e){}
        }

        // A purpose outside 0 to 2 leaves all three fields unchanged.
        if (purpose==0){
            // questions_keys comes from names(), while question_packages holds only the entries
            // that parsed. If a key's entry fails to parse, the key stays in names() but has no
            // QuestionPackages, so later indexes in the two lists no longer refer to the same
            // question.
            DietPurpose_Gradual_Weight_Loss = new DietPurpose(AppHelper.convertJsonArrayToArrayList(jsonObject.names()),question_packages);
        }else if (purpose==1){
            DietPurpose_Fast_Weight_Loss = new DietPurpose(AppHelper.convertJsonArrayToArrayList(jsonObject.names()),question_packages);
        }else if (purpose==2){
            DietPurpose_Weight_Gain= new DietPurpose(AppHelper.convertJsonArrayToArrayList(jsonObject.names()),question_packages);
        }
        Log.d("DEBUGAPI","jsonObject.names() >>"+jsonObject.names());
    }
    /**
     * Fills the special-cases list (purpose 3) or the single-meals list (purpose 4) with one
     * Package per array element, replacing what an earlier answer put there, and an element that
     * fails to parse is skipped.
     */
    private void process_multi_options_JSONArray(JSONArray jsonArray, int purpose){
        (purpose==3 ? arrayList_special_cases : arrayList_single_meals).clear();
        int length = jsonArray.length();
        for (int i=0;i<length;i++){
            try {
                JSONObject json_package = jsonArray.getJSONObject(i);

                String id = json_package.getString("id");
                String titleAr = json_package.getString("titleAr");
                String titleEn = json_package.getString("titleEn");
                String detailsAr = json_package.getString("detailsAr");
                String detailsEn = json_package.getString("detailsEn");
                String price = json_package.getString("price");
                String price_after_discount = json_package.getString("price_after_discount");
                String active = json_package.getString("active");
                String show_mobile = json_package.getString("show_mobile");
                String photo = json_package.getString("photo");
                String background_color = json_package.getString("background_color");

                Package dietPackage = new Package(id,titleAr,titleEn,detailsAr,detailsEn,price,price_after_discount,active,show_mobile,photo,background_color);
                // A purpose other than 3 or 4 builds the package but stores it in neither list.
                if (purpose==3){
                    arrayList_special_cases.add(dietPackage);
                }else if (purpose==4){
                    arrayList_single_meals.add(dietPackage);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
