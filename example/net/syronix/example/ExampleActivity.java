/*
 * An app's screen that uses the library as its users do: it sets up tracking with user data,
 * sends an event before and after activate, offers two buttons that send events, and shows a
 * banner of zone 101 made in code.
 */
package net.syronix.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Collections;

import net.syronix.Finteza;
import net.syronix.Gender;
import net.syronix.finteza.banner.FintezaBannerView;

public class ExampleActivity extends Activity {
    public Button purchase;
    public Button share;
    public FintezaBannerView banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Finteza.initialize(this, "demo-app", "demo.example", "Demo");
        Finteza.setUserProperty("plan", "premium");
        Finteza.setUserGender(Gender.FEMALE);
        Finteza.setUserAge(31);
        Finteza.setSendingPeriod(1000);
        Finteza.event("App Open");
        Finteza.activate();

        purchase = new Button(this);
        purchase.setText("Buy");
        purchase.setOnClickListener(v -> Finteza.event("Purchase", "shop", "USD", "9.99"));
        share = new Button(this);
        share.setText("Share");
        share.setOnClickListener(v -> Finteza.event("Share", Collections.singletonMap("channel", "mail")));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(purchase);
        layout.addView(share);
        // load() before the view is shown: the banner then asks for its zone once it is on screen
        banner = new FintezaBannerView(this, "101", "demo.example");
        layout.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        banner.load();
        setContentView(layout);
    }
}
