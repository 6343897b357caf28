/*
 * A custom LinearLayout that inflates a subscription picker, lets the user choose between a
 * monthly and an annual option, and reports the chosen BillingPeriod to a PurchaseListener when
 * the purchase button is tapped. Callers supply price strings and optional text templates through
 * properties. Each setter stores a changed value and re-renders through updateViews, so assigning
 * the same value again does no work. updateViews fills the text views by passing a template and a
 * raw price to formatTemplate. formatTemplate replaces {..} placeholders with prices converted by
 * formatPrice and with period labels from string resources.
 */
package com.quatalio.rainrain.widgets

import resources.LayoutIds
import resources.StringIds
import resources.StyleableIds
import resources.ViewIds
import app.animation.AudioFormats.getDecimalFormat
import app.animation.AudioFormats.getNonDigitRegex
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class PremiumOptionsView : LinearLayout {
    /**
     * Only MONTHLY and ANNUALLY can be chosen by tapping. WEEKLY and DAILY serve as conversion
     * targets in formatPrice. If one is assigned to selectedPeriod from outside, updateViews uses
     * the yearly price and annual labels, because it tests only for MONTHLY.
     */
    enum class BillingPeriod {
        MONTHLY,
        ANNUALLY,
        WEEKLY,
        DAILY,
    }

    /**
     * Receives selectedPeriod when the purchase button is tapped. With no listener set, the tap
     * does nothing.
     */
    fun interface PurchaseListener {
        fun onPurchase(period: BillingPeriod)
    }

    public var listener: PurchaseListener? = null
    public var optionsHidden: Boolean = false
        set(value) {
            // Visibility changes only when the value changes, so the constructor's assignment of
            // false leaves the container as the layout declares it.
            if (field != value) {
                field = value
                optionsContainer.visibility = if (value) View.GONE else View.VISIBLE
            }
        }
    /**
     * Reading returns the title view's current text and is never null. The backing field only
     * decides whether a new value differs and must be pushed to the view.
     */
    public var trialTitle: String? = null
        get() = trialTitleView.text.toString()
        set(value) {
            if (field != value) {
                field = value
                trialTitleView.text = value
            }
        }
    /**
     * Price strings appear unchanged in {r} and are parsed by formatPrice for the converted
     * placeholders. Each change re-renders.
     */
    public var priceMonthly: String = "N/A"
        set(value) {
            if (field != value) {
                field = value
                updateViews()
            }
        }
    public var priceYearly: String = "N/A"
        set(value) {
            if (field != value) {
                field = value
                updateViews()
            }
        }
    /**
     * Defaults to ANNUALLY, so the yearly option starts selected once the constructor calls
     * updateViews.
     */
    public var selectedPeriod: BillingPeriod = BillingPeriod.ANNUALLY
        set(value) {
            if (field != value) {
                field = value
                updateViews()
            }
        }
    /**
     * Unlike the other templates, a null here has no resource fallback, and the monthly upsell
     * view is then cleared.
     */
    public var priceMonthlyUpsellFormat: String? = null
        set(value) {
            if (field != value) {
                field = value
                updateViews()
            }
        }
    public var priceYearlyUpsellFormat: String? = null
        set(value) {
            if (field != value) {
                field = value
                updateViews()
            }
        }
    public var trialDescriptionFormat: String? = null
        set(value) {
            if (field != value) {
                field = value
                updateViews()
            }
        }
    public var trialDescriptionSubFormat: String? = null
        set(value) {
            if (field != value) {
                field = value
                updateViews()
            }
        }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Reads an optional layout override and the optionsHidden flag. The array is recycled in
        // finally even if inflation throws, and the flag is kept until the views have been found.
        val typedArray = this.context.obtainStyledAttributes(attrs, StyleableIds.PremiumOptionsView)
        val hiddenAttr = try {
            val layoutResId = typedArray.getResourceId(StyleableIds.PremiumOptionsView_layout, LayoutIds.premium_options_view)
            inflate(context, layoutResId, this)
            typedArray.getBoolean(StyleableIds.PremiumOptionsView_optionsHidden, false)
        } finally {
            typedArray.recycle()
        }
        // Each !! makes construction fail with a NullPointerException if the inflated layout lacks
        // that id. Only the sub description view may be absent.
        optionsContainer = findViewById<View>(ViewIds.options_container)!!
        monthlyOption = findViewById<View>(ViewIds.monthly_option)!!
        monthlyPriceView = findViewById<TextView>(ViewIds.monthly_price)!!
        monthlyUpsellView = findViewById<TextView>(ViewIds.monthly_upsell)!!
        yearlyOption = findViewById<View>(ViewIds.yearly_option)!!
        yearlyPriceView = findViewById<TextView>(ViewIds.yearly_price)!!
        purchaseButton = findViewById<View>(ViewIds.purchase_button)!!
        trialTitleView = findViewById<TextView>(ViewIds.trial_title)!!
        trialDescriptionView = findViewById<TextView>(ViewIds.trial_description)!!
        trialDescriptionSubView = findViewById(ViewIds.trial_description_sub)
        yearlyUpsellView = findViewById<TextView>(ViewIds.yearly_upsell)!!
        // The setter already re-renders on a change. The extra updateViews call also re-renders
        // when the tapped option was already selected.
        monthlyOption.setOnClickListener {
            selectedPeriod = BillingPeriod.MONTHLY
            updateViews()
        }
        yearlyOption.setOnClickListener {
            selectedPeriod = BillingPeriod.ANNUALLY
            updateViews()
        }
        // The listener is read at tap time, so it may be assigned after construction.
        purchaseButton.setOnClickListener {
            listener?.onPurchase(selectedPeriod)
        }
        // Assigned only now because the setter writes to optionsContainer, which has no value
        // until it is found above.
        optionsHidden = hiddenAttr
        // Initial property values bypass their setters, so this first render is what puts prices
        // and selection state on screen.
        updateViews()
    }

    // Converts a price given for oldPeriod into the price per newPeriod, keeping the non-numeric text of rawPrice.
    private fun formatPrice(rawPrice: String, oldPeriod: BillingPeriod, newPeriod: BillingPeriod): String {
        // The parse relies on whatever the non-digit regex strips leaving a plain number. Otherwise the
        // null check below returns rawPrice unchanged.
        val cleanString = getNonDigitRegex().replace(rawPrice, "")
        // Null unless the stripped text parses as a Double.
        val cleanPrice = cleanString.toDoubleOrNull()
        // The factor divides the old-period price. Annual 120 to monthly uses 12 and yields 10,
        // while monthly 10 to annual uses 1/12 and yields 120. Pairs starting from WEEKLY or DAILY
        // fall to else and keep the price unchanged.
        val factor = when (oldPeriod to newPeriod) {
            (BillingPeriod.ANNUALLY to BillingPeriod.MONTHLY) -> 12.0
            (BillingPeriod.ANNUALLY to BillingPeriod.ANNUALLY) -> 1.0
            (BillingPeriod.ANNUALLY to BillingPeriod.WEEKLY) -> 52.0
            (BillingPeriod.ANNUALLY to BillingPeriod.DAILY) -> 365.0
            (BillingPeriod.MONTHLY to BillingPeriod.ANNUALLY) -> 1 / 12.0
            (BillingPeriod.MONTHLY to BillingPeriod.MONTHLY) -> 1.0
            (BillingPeriod.MONTHLY to BillingPeriod.WEEKLY) -> 4.0
            (BillingPeriod.MONTHLY to BillingPeriod.DAILY) -> 30.0
            else -> 1.0
        }
        // Only the numeric part is swapped, so surrounding text survives. The swap takes effect
        // only where the stripped text occurs verbatim in rawPrice; otherwise the text stays as it
        // was.
        val convertedPrice = cleanPrice?.let { price ->
            rawPrice.replace(cleanString, getDecimalFormat().format(price / factor))
        }
        return convertedPrice ?: rawPrice
    }

    // Fills the {..} placeholders of a template with converted prices and period labels.
    private fun formatTemplate(template: String, originalPeriod: BillingPeriod, labelPeriod: BillingPeriod, originalPrice: String): String {
        // All four conversions start from originalPeriod, whatever labelPeriod is, and run on
        // every call even if the template uses none of them.
        val priceAnnual = formatPrice(originalPrice, originalPeriod, BillingPeriod.ANNUALLY)
        val priceMonthly = formatPrice(originalPrice, originalPeriod, BillingPeriod.MONTHLY)
        val priceWeekly = formatPrice(originalPrice, originalPeriod, BillingPeriod.WEEKLY)
        val priceDaily = formatPrice(originalPrice, originalPeriod, BillingPeriod.DAILY)
        // Labels depend only on whether labelPeriod is MONTHLY. Every other period, WEEKLY and
        // DAILY included, gets the annual strings. Each label comes in a lowercase, a capitalized
        // and an uppercase form.
        val pp =
            if (labelPeriod == BillingPeriod.MONTHLY) resources.getString(StringIds.template_pp_monthly) else resources.getString(StringIds.template_pp_annually)
        val pp2 =
            if (labelPeriod == BillingPeriod.MONTHLY) resources.getString(StringIds.template_pp_capitalized_monthly) else resources.getString(StringIds.template_pp_capitalized_annually)
        // The all-caps form is derived from the lowercase resource rather than read from its own
        // string.
        val PP = pp.uppercase()
        val ply =
            if (labelPeriod == BillingPeriod.MONTHLY) resources.getString(StringIds.template_ply_monthly) else resources.getString(StringIds.template_ply_annually)
        val ply2 =
            if (labelPeriod == BillingPeriod.MONTHLY) resources.getString(StringIds.template_ply_capitalized_monthly) else resources.getString(StringIds.template_ply_capitalized_annually)
        val PLY = ply.uppercase()
        val ss =
            if (labelPeriod == BillingPeriod.MONTHLY) resources.getString(StringIds.template_ss_monthly) else resources.getString(StringIds.template_ss_annually)
        val ss2 =
            if (labelPeriod == BillingPeriod.MONTHLY) resources.getString(StringIds.template_ss_capitalized_monthly) else resources.getString(StringIds.template_ss_capitalized_annually)
        val SS = ss.uppercase()

        // Placeholders are case-sensitive, so {pp}, {Pp} and {PP} are distinct. Every occurrence
        // is replaced, and any other braces are left in the text.
        return template
            .replace("{r}", originalPrice)
            .replace("{y}", priceAnnual)
            .replace("{m}", priceMonthly)
            .replace("{w}", priceWeekly)
            .replace("{d}", priceDaily)
            .replace("{pp}", pp)
            .replace("{Pp}", pp2)
            .replace("{PP}", PP)
            .replace("{ply}", ply)
            .replace("{Ply}", ply2)
            .replace("{PLY}", PLY)
            .replace("{ss}", ss)
            .replace("{Ss}", ss2)
            .replace("{SS}", SS)
    }

    private fun updateViews() {
        // The regular price template has no property override and is always read from resources.
        val priceRegular = resources.getString(StringIds.price_format)
        val priceMonthlyUpsell = priceMonthlyUpsellFormat
        val priceYearlyUpsell = priceYearlyUpsellFormat ?: resources.getString(StringIds.price_yearly_upsell_format)
        val trialDescription = trialDescriptionFormat ?: resources.getString(StringIds.trial_description_format)
        val trialDescriptionSub = trialDescriptionSubFormat ?: resources.getString(StringIds.trial_description_sub_format)

        // Both option prices are converted from selectedPeriod, while the label period is fixed
        // per option.
        monthlyPriceView.text = formatTemplate(priceRegular, selectedPeriod, BillingPeriod.MONTHLY, priceMonthly)
        yearlyPriceView.text = formatTemplate(priceRegular, selectedPeriod, BillingPeriod.ANNUALLY, priceYearly)
        monthlyOption.isSelected = selectedPeriod == BillingPeriod.MONTHLY
        yearlyOption.isSelected = selectedPeriod == BillingPeriod.ANNUALLY

        // Any period other than MONTHLY uses the yearly price.
        val regularPriceToUse = if (selectedPeriod == BillingPeriod.MONTHLY) priceMonthly else priceYearly
        val trialDescriptionToUse = formatTemplate(trialDescription, selectedPeriod, selectedPeriod, regularPriceToUse)
        // A blank trial text hides the view instead of leaving an empty gap.
        if (trialDescriptionToUse.isNotBlank()) {
            trialDescriptionView.visibility = VISIBLE
            trialDescriptionView.text = trialDescriptionToUse
        } else {
            trialDescriptionView.visibility = GONE
        }

        monthlyUpsellView.text = priceMonthlyUpsell?.let { formatTemplate(it, BillingPeriod.MONTHLY, BillingPeriod.MONTHLY, priceMonthly) }
        // The yearly price is treated as annual and labelled monthly, so {m} shows the per-month
        // equivalent: 120 a year gives 10.
        yearlyUpsellView.text = formatTemplate(priceYearlyUpsell, BillingPeriod.ANNUALLY, BillingPeriod.MONTHLY, priceYearly)
        // The sub line is hidden when it would just repeat the regular price.
        if (!formatTemplate(trialDescriptionSub, selectedPeriod, BillingPeriod.MONTHLY, regularPriceToUse).contains(regularPriceToUse)) {
            // The view is optional, so layouts without it skip this step without error. The
            // template is formatted a second time here.
            trialDescriptionSubView?.text = formatTemplate(trialDescriptionSub, selectedPeriod, BillingPeriod.MONTHLY, regularPriceToUse)
        } else {
            trialDescriptionSubView?.text = null
        }
    }

    /**
     * Assigned once in the constructor after inflation. They have no initializers, so no rendering
     * may happen before the lookups finish.
     */
    private val optionsContainer: View
    private val monthlyOption: View
    private val monthlyPriceView: TextView
    private val monthlyUpsellView: TextView
    private val yearlyOption: View
    private val yearlyPriceView: TextView
    private val purchaseButton: View
    private val trialTitleView: TextView
    private val trialDescriptionView: TextView
    /**
     * Nullable because the layout may omit this view, and updateViews writes to it only through
     * safe calls.
     */
    private val trialDescriptionSubView: TextView?
    private val yearlyUpsellView: TextView
}
