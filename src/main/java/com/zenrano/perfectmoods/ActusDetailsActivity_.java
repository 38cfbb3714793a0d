package com.zenrano.perfectmoods;

import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.Serializable;
import java.util.Map;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of ActusDetailsActivity that binds views, click handlers and intent extras by name; it
 * is the class to register and launch, not the base class.
 */
public final class ActusDetailsActivity_
    extends ActusDetailsActivity
    implements HasViews, OnViewChangedListener
{

    public static final String DATE_FORMATTED_EXTRA = "dateFormatted";
    public static final String HEADER_COLOR_EXTRA = "headerColor";
    public static final String HEADER_TEXT_COLOR_EXTRA = "headerTextColor";
    public static final String HEADER_TEXT_EXTRA = "headerText";
    public static final String ITEM_EXTRA = "item";
    public static final String PARTAGE_EXTRA = "partage";
    public static final String RSS_CONTENU_EXTRA = "rssContenu";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_ and super.onCreate, so listeners registered
        // during that window attach to this activity's notifier; the previous one is restored
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Extras are injected before super.onCreate, so the base class already sees them when its
        // own onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating the layout here fires onViewChanged, which binds every view and finally calls
        // initActivity; code in the base onCreate must not touch views.
        setContentView(R.layout.activity_actus_details);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The notification manager is looked up before any view exists, so it is usable from
        // initActivity.
        notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload notifies listeners, so replacing the content view rebinds
        // all fields and calls initActivity again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Launch helpers; the extra setters on IntentBuilder_ use the same keys that injectExtras_
     * reads back.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(android.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null when the id is absent from the current layout, so any of these
        // fields may be null afterwards.
        drawer_layout = ((DrawerLayout) hasViews.findViewById(R.id.drawer_layout));
        right_view = ((FrameLayout) hasViews.findViewById(R.id.right_view));
        logo_menu = ((ImageView) hasViews.findViewById(R.id.logo_menu));
        titre_header = ((TextView) hasViews.findViewById(R.id.titre_header));
        background_image_menu = ((RelativeLayout) hasViews.findViewById(R.id.background_image_menu));
        header_bg = ((LinearLayout) hasViews.findViewById(R.id.header_bg));
        background_image_flux = ((RelativeLayout) hasViews.findViewById(R.id.background_image_flux));
        mainLayout = ((ConstraintLayout) hasViews.findViewById(R.id.mainLayout));
        left_view = ((FrameLayout) hasViews.findViewById(R.id.left_view));
        header_container = ((FrameLayout) hasViews.findViewById(R.id.header_container));
        content_frame = ((FrameLayout) hasViews.findViewById(R.id.content_frame));
        btn_slidingmenu = ((ImageButton) hasViews.findViewById(R.id.btn_slidingmenu));
        logo = ((ImageView) hasViews.findViewById(R.id.logo));
        flux_liste = ((ListView) hasViews.findViewById(R.id.flux_liste));
        btn_retour = ((ImageButton) hasViews.findViewById(R.id.btn_retour));
        nomflux = ((TextView) hasViews.findViewById(R.id.nomflux));
        menu_liste = ((ListView) hasViews.findViewById(R.id.menu_liste));
        video = ((JCVideoPlayerStandard) hasViews.findViewById(R.id.video));
        header_full = ((FrameLayout) hasViews.findViewById(R.id.header_full));
        content = ((WebView) hasViews.findViewById(R.id.content));
        pause = ((ImageView) hasViews.findViewById(R.id.pause));
        date_auteur = ((TextView) hasViews.findViewById(R.id.date_auteur));
        textArticle = ((LinearLayout) hasViews.findViewById(R.id.textArticle));
        image_layout = ((RelativeLayout) hasViews.findViewById(R.id.image_layout));
        show_article = ((Button) hasViews.findViewById(R.id.show_article));
        player_podcast = ((LinearLayout) hasViews.findViewById(R.id.player_podcast));
        titleArticle = ((TextView) hasViews.findViewById(R.id.titleArticle));
        photo = ((ImageView) hasViews.findViewById(R.id.photo));
        play = ((ImageView) hasViews.findViewById(R.id.play));
        run_time = ((TextView) hasViews.findViewById(R.id.run_time));
        media_seekbar = ((SeekBar) hasViews.findViewById(R.id.media_seekbar));
        total_time = ((TextView) hasViews.findViewById(R.id.total_time));
        // btn_retour gets a listener here and again just below through a fresh lookup of the same
        // id; both paths set the same handler, so the second simply replaces the first.
        if (btn_retour!= null) {
            btn_retour.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ActusDetailsActivity_.this.btn_retour();
                }

            }
            );
        }
        {
            View view = hasViews.findViewById(R.id.btn_retour);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ActusDetailsActivity_.this.btn_retour();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn_flux);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ActusDetailsActivity_.this.btn_flux();
                    }

                }
                );
            }
        }
        {
            // streamButton and btn_flux_mini trigger the same action as btn_flux.
            View view = hasViews.findViewById(R.id.streamButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ActusDetailsActivity_.this.btn_flux();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn_flux_mini);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ActusDetailsActivity_.this.btn_flux();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn_menu);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ActusDetailsActivity_.this.btn_menu();
                    }

                }
                );
            }
        }
        {
            // menuButton triggers the same action as btn_menu.
            View view = hasViews.findViewById(R.id.menuButton);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ActusDetailsActivity_.this.btn_menu();
                    }

                }
                );
            }
        }
        if (show_article!= null) {
            show_article.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ActusDetailsActivity_.this.show_article();
                }

            }
            );
        }
        // Runs last, after all fields and listeners are set, so it can rely on them being bound
        // when present in the layout.
        initActivity();
    }

    private void injectExtras_() {
        // Keys that are missing leave the current field values untouched rather than resetting
        // them to null.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(HEADER_COLOR_EXTRA)) {
                headerColor = extras_.getString(HEADER_COLOR_EXTRA);
            }
            if (extras_.containsKey(DATE_FORMATTED_EXTRA)) {
                dateFormatted = extras_.getString(DATE_FORMATTED_EXTRA);
            }
            if (extras_.containsKey(ITEM_EXTRA)) {
                // The item extra is cast unchecked; a sender storing a Serializable that is not a
                // String-keyed map would only fail later, when entries are read.
                item = ((Map<String, Object> ) extras_.getSerializable(ITEM_EXTRA));
            }
            if (extras_.containsKey(RSS_CONTENU_EXTRA)) {
                rssContenu = extras_.getString(RSS_CONTENU_EXTRA);
            }
            if (extras_.containsKey(PARTAGE_EXTRA)) {
                partage = extras_.getString(PARTAGE_EXTRA);
            }
            if (extras_.containsKey(HEADER_TEXT_EXTRA)) {
                headerText = extras_.getString(HEADER_TEXT_EXTRA);
            }
            if (extras_.containsKey(HEADER_TEXT_COLOR_EXTRA)) {
                headerTextColor = extras_.getString(HEADER_TEXT_COLOR_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads extras whenever the intent is replaced, so fields follow the latest intent;
        // views are not refreshed by this.
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<ActusDetailsActivity_.IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ActusDetailsActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // Uses the fragment's activity as context; the fragment must be attached or
            // getActivity returns null.
            super(fragment.getActivity(), ActusDetailsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ActusDetailsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public void startForResult(int requestCode) {
            // Starting from the fragment routes the result to that fragment's onActivityResult;
            // the support fragment takes precedence, then the framework one, then the context.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode);
                } else {
                    super.startForResult(requestCode);
                }
            }
        }

        public ActusDetailsActivity_.IntentBuilder_ headerColor(String headerColor) {
            return super.extra(HEADER_COLOR_EXTRA, headerColor);
        }

        public ActusDetailsActivity_.IntentBuilder_ dateFormatted(String dateFormatted) {
            return super.extra(DATE_FORMATTED_EXTRA, dateFormatted);
        }

        public ActusDetailsActivity_.IntentBuilder_ item(Map<String, Object> item) {
            // The map is passed as Serializable, so it must actually be a serializable map such as
            // HashMap.
            return super.extra(ITEM_EXTRA, ((Serializable) item));
        }

        public ActusDetailsActivity_.IntentBuilder_ rssContenu(String rssContenu) {
            return super.extra(RSS_CONTENU_EXTRA, rssContenu);
        }

        public ActusDetailsActivity_.IntentBuilder_ partage(String partage) {
            return super.extra(PARTAGE_EXTRA, partage);
        }

        public ActusDetailsActivity_.IntentBuilder_ headerText(String headerText) {
            return super.extra(HEADER_TEXT_EXTRA, headerText);
        }

        public ActusDetailsActivity_.IntentBuilder_ headerTextColor(String headerTextColor) {
            return super.extra(HEADER_TEXT_COLOR_EXTRA, headerTextColor);
        }

    }

}
