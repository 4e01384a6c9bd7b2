/*
 * Lets the user pick one locally stored account and hands its userId back to the activity that
 * launched this screen. startFor opens it with a fixed request code. onCreate inflates the layout,
 * binds the save button and then fills the list, so the adapter already exists by the time the
 * button can be tapped. The list holds one header row followed by every UserWithoutAccount record
 * in realm.
 */
package com.aldatix.basket.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aldatix.R
import com.aldatix.base.BaseActivity
import com.aldatix.managers.AppLocalizations
import com.aldatix.models.UserWithoutAccount
import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter
import com.aldatix.shared.utils.Utils
import com.google.android.material.button.MaterialButton
import kotlin.jvm.JvmStatic

class UserCodeSelectionActivity : BaseActivity() {
    lateinit var recyclerView: RecyclerView
    lateinit var saveButton: MaterialButton
    lateinit var userCodesAdapter: RecyclerViewSelectionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_template_for_selections)
        prepareUI()
        prepareRecyclerView()
    }

    fun prepareUI() {
        recyclerView = findViewById(R.id.recyclerView)
        saveButton = findViewById(R.id.saveButton)
        saveButton.text = AppLocalizations.get("Save")
        saveButton.isAllCaps = false
        saveButton.setOnClickListener {
            // If nothing is selected, or the selected row is the header, the cast gives null and
            // the tap does nothing, so the screen stays open.
            val userCode = userCodesAdapter.selectedRowData as? UserWithoutAccount
            if (userCode != null) {
                val intent = Intent()
                // The caller reads the "userId" extra when it handles
                // REQUEST_CODE_FOR_USER_CODE_SELECTION.
                intent.putExtra("userId", userCode.userId)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    private fun prepareAdapterDataSet(): List<RecyclerViewSelectionAdapter.Section> {
        val users = realm.where(UserWithoutAccount::class.java).findAll()
        val result: MutableList<RecyclerViewSelectionAdapter.Section> = java.util.ArrayList()
        // The header is added first, so it is always row 0. With no stored users the list shows
        // only this header.
        result.add(object : RecyclerViewSelectionAdapter.SectionHeader {
            override val header: String get() {
                return AppLocalizations.get("PleaseSelectYourUserAccount")
            }
        })
        result.addAll(users)
        return result
    }

    fun prepareRecyclerView() {
        val context: Context = this
        recyclerView.layoutManager = LinearLayoutManager(context)
        val dataSet = prepareAdapterDataSet()
        userCodesAdapter = RecyclerViewSelectionAdapter(dataSet, null)
        recyclerView.adapter = userCodesAdapter
        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
    }

    /**
     * No result is set here, so the caller receives Activity.RESULT_CANCELED with no data.
     */
    override fun clickBack(view: View) {
        finish()
    }

    companion object {
        @JvmStatic
        fun startFor(activity: Activity) {
            val intent = Intent(activity, UserCodeSelectionActivity::class.java)
            activity.startActivityForResult(intent, Utils.REQUEST_CODE_FOR_USER_CODE_SELECTION)
        }
    }
}
