/*
 * A reusable header view: it inflates an action icon and a title into itself and lets a caller
 * turn both into triggers for a date-filter dialog shown through Dialog_Manager. The dialog has
 * two tabs. The first tab means "no date" and locks the DatePicker under a touch-blocking layer;
 * the second tab unlocks it. Each time the dialog opens, it reads the current filter from
 * oldDateCaller to choose the tab and the picker date. OK hides the dialog and hands null or the
 * picked date to the completion callback.
 */
package com.aldatix.shared.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.aldatix.EdafApplication
import com.aldatix.R
import com.aldatix.managers.AppLocalizations
import com.aldatix.managers.Dialog_Manager
import com.google.android.material.tabs.TabLayout

import java.util.Calendar
import java.util.Date
import java.util.Locale

class HeaderFilterLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr)  {
    
    val actionButton: AppCompatImageView
    private val titleTextView: AppCompatTextView
    
    var titleText: String
        get() = titleTextView.text.toString()
        set(value) { titleTextView.text = value }

    init {
        inflate(context, R.layout.layout_header_info_filter, this)
        
        actionButton = findViewById(R.id.actionButton)
        titleTextView = findViewById(R.id.titleTextView)
    }

    /**
     * Both the title and the icon get the same opener, so either tap opens the dialog; calling
     * this again replaces those click listeners, and the dialog view is rebuilt on every open.
     */
    fun prepareForDateFilter(dialogManager: Dialog_Manager, oldDateCaller: () -> Date?, completion: (Date?) -> Unit) {

        fun onOpenListener(v: View) {
            val locale = EdafApplication.getCurrentLocale()
            
            // The app locale becomes the process-wide default before the dialog is inflated, so
            // views that format with the default locale follow it.
            Locale.setDefault(locale)
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.dialogbox_order_filter, null)
            val tabLayout = view.findViewById<TabLayout>(R.id.tab_layout2)
            val touchInterceptLayout = view.findViewById<RelativeLayout>(R.id.touchInterceptLayout)
            val datePicker = view.findViewById<DatePicker>(R.id.datePicker)

            // تنظیم عناوین تب‌ها از طریق Localization
            tabLayout.getTabAt(0)!!.text = AppLocalizations.get("ActiveCustomer")
            tabLayout.getTabAt(1)!!.text = AppLocalizations.get("All")

            // جلوگیری از فعال شدن لایه پشتی هنگام لمس
            touchInterceptLayout.setOnClickListener { }

            // This is read fresh on each open, so the dialog reflects whatever filter is current
            // at that moment.
            var dateArg = oldDateCaller()

            // اعمال تاریخ قبلی در دیت‌پیکر
            dateArg?.let {
                val cal = Calendar.getInstance()
                cal.setTime(it)
                datePicker.updateDate(
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH)
                )
            }

            // تنظیم محدودیت حداکثر تاریخ به تاریخ امروز
            val today = Calendar.getInstance().time
            // Today's current instant in milliseconds is the upper bound, so future days cannot be
            // picked.
            datePicker.setMaxDate(today.time)

            // تعریف یک Lambda برای کنترل وضعیت دیت‌پیکر
            val controlPickerState: (Boolean) -> Unit = { disable ->
                if (disable) {
                    datePicker.isEnabled = false
                    datePicker.isClickable = false
                    datePicker.alpha = 0.3f
                    touchInterceptLayout.visibility = View.VISIBLE
                } else {
                    datePicker.isEnabled = true
                    datePicker.isClickable = true
                    datePicker.alpha = 1.0f
                    touchInterceptLayout.visibility = View.GONE
                }
            }

            // مدیریت کلیک روی تب‌ها
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // اگر تب اول انتخاب شد غیرفعال شود
                    val disablePicker = tab.position == 0
                    controlPickerState(disablePicker)
                }

                override fun onTabReselected(tab: TabLayout.Tab) {}
                override fun onTabUnselected(tab: TabLayout.Tab) {}
            })

            // تنظیمات اولیه دیت‌پیکر
            if (dateArg == null) {
                controlPickerState(true)
            } else {
                controlPickerState(false)
            }

            val okButton = view.findViewById<Button>(R.id.btnOk)
            val cancelButton = view.findViewById<Button>(R.id.btnCancel)

            cancelButton.setText(AppLocalizations.get("Cancel"))
            okButton.setText(AppLocalizations.get("Ok"))

            okButton.setOnClickListener {
                dialogManager.hide()
                var selectedDate: Date? = null

                // Tab 0 yields null whatever the picker shows.
                if (tabLayout.getSelectedTabPosition() == 0) {
                    selectedDate = null
                } else {
                    val day = datePicker.getDayOfMonth()
                    val month = datePicker.getMonth()
                    val year = datePicker.getYear()
                    val calendar = Calendar.getInstance()
                    // DatePicker months are 0-based like Calendar's. The time of day and
                    // milliseconds come from now, so picking 5 March at 14:32 gives 5 March 14:32,
                    // not midnight.
                    calendar.set(year, month, day)
                    selectedDate = calendar.getTime()
                }

                completion(selectedDate)
            }

            dialogManager.show(view)

            // The tab is chosen after the view is handed to the dialog, deferred to the view's
            // message queue.
            view.post {
                // انتخاب تب بر اساس وجود تاریخ قبلی
                val targetTabIndex = if (dateArg == null) 0 else 1

                tabLayout.getTabAt(targetTabIndex)?.select()
            }
        }
        
        actionButton.setOnClickListener(::onOpenListener)
        titleTextView.setOnClickListener(::onOpenListener)
        
    }
}
