/*
 * Shows one editable time period of a lighting policy: a weekday choice, on and off times picked
 * from a 24-hour dialog, and a checkbox enabling each time. newInstance packs the index, the
 * delete button's visibility and optional saved details into arguments, which onCreate unpacks.
 * onCreateView builds the widgets with defaults, and onViewCreated then loads any saved details
 * over them. Reading details copies the widgets back into a PolicyDetails and keeps it in
 * _details, so it must happen only after the views exist. The delete button reports to the host
 * activity, which onAttach requires to implement the listener interface.
 */
package com.branerio.lightcontrol.fragment

import android.annotation.SuppressLint
import android.app.TimePickerDialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import com.branerio.lightcontrol.R
import com.branerio.lightcontrol.model.PolicyDetails
import com.branerio.lightcontrol.util.formatNumber
import java.util.Calendar

private const val ARG_PARAM_INDEX = "index"
private const val ARG_PARAM_SHOW_BUTTON = "showButton"
private const val ARG_PARAM_DETAILS = "details"

class PolicyFragment : Fragment() {
    /**
     * The setter also relabels the title when the view exists; during onCreate the title is still
     * null, so only the field changes and onCreateView writes the label later.
     */
    var index: Int = 0
        set(value) {
            field = value
            textViewTitle?.text = "时段$value"
        }
    /**
     * When false, onCreateView hides the delete button with GONE, so it takes no layout space.
     */
    private var showButton: Boolean = true
    // Reading the details copies the current form values into it.
    var details: PolicyDetails? = null
        get() {
            // Creates a blank PolicyDetails on the first read, then overwrites every form field on
            // each read; the widgets are lateinit, so a read before onCreateView throws.
            if (field == null) {
                field = PolicyDetails()
            }
            // weekDay is the spinner position: 0 for the all-days entry, 1 to 7 for Monday to
            // Sunday, in the order listed in onCreateView.
            field?.weekDay = spinnerWeekDay.selectedItemPosition
            field?.onTime = editTextOnTime.text.toString()
            field?.offTime = editTextOffTime.text.toString()
            field?.onEnable = checkBoxOnEnable.isChecked
            field?.offEnable = checkBoxOffEnable.isChecked

            // Keeps the last values read so onViewCreated can restore them into new views.
            _details = field
            return field
        }
    private var _details : PolicyDetails? = null

    private lateinit var buttonDelete: ImageButton
    private var textViewTitle: TextView? = null
    private lateinit var spinnerWeekDay: Spinner
    private lateinit var editTextOnTime: EditText
    /**
     * Readable outside the fragment but assignable only here, where onCreateView binds it.
     */
    lateinit var editTextOffTime: EditText
        private set
    private lateinit var checkBoxOnEnable: CheckBox
    private lateinit var checkBoxOffEnable: CheckBox

    private var listener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            index = it.getInt(ARG_PARAM_INDEX)
            showButton = it.getBoolean(ARG_PARAM_SHOW_BUTTON)
            // newInstance may store a null details; only a present value is cast back and kept
            // both as details and as _details, which onViewCreated shows.
            if (it[ARG_PARAM_DETAILS] != null) {
                details = it[ARG_PARAM_DETAILS] as PolicyDetails
                _details= it[ARG_PARAM_DETAILS] as PolicyDetails
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? { val view = inflater.inflate(R.layout.fragment_policy, container, false)
        buttonDelete = view.findViewById(R.id.imageButtonDelete)
        buttonDelete.visibility = if (showButton) View.VISIBLE else View.GONE
        buttonDelete.setOnClickListener {
            // Tells the host which period to remove; for example, index 3 sends the URI delete#3.
            onButtonPressed(Uri.parse("delete#$index"))
        }
        textViewTitle = view.findViewById(R.id.textViewTitle)
        textViewTitle!!.text = "时段$index"
        spinnerWeekDay = view.findViewById(R.id.spinnerWeekDay)
        val weekDayList = listOf("全部","星期一","星期二","星期三","星期四","星期五","星期六","星期日")
        spinnerWeekDay.adapter = ArrayAdapter<String>(context!!, android.R.layout.simple_list_item_1, weekDayList)
        checkBoxOnEnable = view.findViewById(R.id.checkBoxOnEnable)
        // Both times start enabled; onViewCreated replaces these defaults when saved details
        // exist.
        checkBoxOnEnable.isChecked = true
        checkBoxOffEnable = view.findViewById(R.id.checkBoxOffEnable)
        checkBoxOffEnable.isChecked = true
        editTextOnTime = view.findViewById(R.id.editTextOnTime)
        editTextOffTime = view.findViewById(R.id.editTextOffTime)
        editTextOnTime.setOnClickListener {
            showTimePicker(editTextOnTime)
        }
        editTextOffTime.setOnClickListener {
            showTimePicker(editTextOffTime)
        }
        return view
    }

    private fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    @SuppressLint("SetTextI18n")
    private fun showTimePicker(editText: EditText) {
        val timeString = editText.text.toString()
        val hours: Int
        val minutes: Int
        // An empty field opens the dialog at the current time; otherwise the text is read as
        // hours:minutes, the form the dialog listener writes, so "07:30" opens at 7 and 30.
        if (timeString.isEmpty()) {
            val calendar = Calendar.getInstance()
            hours = calendar[Calendar.HOUR_OF_DAY]
            minutes = calendar[Calendar.MINUTE]
        } else {
            val timeList = timeString.split(":")
            hours = Integer.parseInt(timeList[0])
            minutes = Integer.parseInt(timeList[1])

        }
        // The final true selects the 24-hour view; the chosen hour and minute pass through
        // formatNumber and are joined with a colon back into the same field.
        TimePickerDialog(
            context,
            android.R.style.Theme_Holo_Light,
            TimePickerDialog.OnTimeSetListener { _, h, m ->
                editText.setText("${formatNumber(h)}:${formatNumber(m)}")
            },
            hours,
            minutes,
            true
        ).show()

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement the listener; any other context fails attachment with a
        // RuntimeException.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Until the next attach the listener is null, so onButtonPressed does nothing.
        listener = null
    }

    /**
     * Runs once per view, after onCreateView, so saved details overwrite the default checked boxes
     * set there, and edits survive the fragment stopping and starting again.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if(_details != null){
            showDetails(_details!!)
        }
    }

    private fun showDetails(details: PolicyDetails) {
        // Restores the form from the given details; weekDay is used directly as the spinner
        // position.
        spinnerWeekDay.setSelection(details.weekDay)
        editTextOnTime.setText(details.onTime)
        editTextOffTime.setText(details.offTime)
        checkBoxOnEnable.isChecked = details.onEnable
        checkBoxOffEnable.isChecked = details.offEnable
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        @JvmStatic
        fun newInstance(index: Int, showButton: Boolean, details: PolicyDetails?) =
            PolicyFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PARAM_INDEX, index)
                    putBoolean(ARG_PARAM_SHOW_BUTTON, showButton)
                    putSerializable(ARG_PARAM_DETAILS, details)
                }
            }
    }
}
