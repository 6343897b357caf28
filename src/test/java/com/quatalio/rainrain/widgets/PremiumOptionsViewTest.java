/*
 * Builds the premium options view in a Robolectric activity, sets a monthly and a yearly price,
 * and checks the price lines that the view derives from them. It then selects the monthly option
 * and checks that the purchase button reports that billing period to the listener.
 */
package com.quatalio.rainrain.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.quatalio.rainrain.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs under Robolectric because the view needs an activity context and its layout resources.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumOptionsViewTest {

    private static String text(PremiumOptionsView view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void pricesAreConvertedPerPeriodAndBuyPassesTheSelectedPeriod() {
        // A set-up activity supplies the context and theme that the view inflates its layout with.
        PremiumOptionsView view = new PremiumOptionsView(Robolectric.buildActivity(Activity.class).setup().get());
        List<PremiumOptionsView.BillingPeriod> bought = new ArrayList<>();
        // The listener only records the billing period of each purchase request.
        view.setListener(bought::add);
        view.setPriceMonthly("$9.99");
        view.setPriceYearly("$120.00");

        assertEquals("$9.99 per month", text(view, R.id.monthly_price));
        assertEquals("$120.00 per year", text(view, R.id.yearly_price));
        // The yearly price divided over twelve months: $120.00 / 12 = $10.00 per month.
        assertEquals("Only $10.00 per month", text(view, R.id.yearly_upsell));
        assertEquals("$120.00 per year, cancel anytime", text(view, R.id.trial_description));
        assertEquals("Just $10.00 per month", text(view, R.id.trial_description_sub));

        view.findViewById(R.id.monthly_option).performClick();
        assertTrue(view.findViewById(R.id.monthly_option).isSelected());
        assertEquals("$9.99 per month, cancel anytime", text(view, R.id.trial_description));
        // the sub line would repeat the monthly price: it is cleared
        assertEquals("", text(view, R.id.trial_description_sub));
        view.findViewById(R.id.purchase_button).performClick();
        // Exactly one purchase request, carrying the period that was selected last.
        assertEquals(List.of(PremiumOptionsView.BillingPeriod.MONTHLY), bought);
    }
}
