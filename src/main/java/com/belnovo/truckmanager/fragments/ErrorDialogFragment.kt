package com.belnovo.truckmanager.fragments

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.belnovo.truckmanager.R
import com.belnovo.truckmanager.helpers.ErrorHelper
import com.belnovo.truckmanager.managers.GlobalManager

/**
 * The error popup: a title, one line per message, a button when there is a button text, and the
 * links to the community and support. It is shown and dismissed through ErrorHelper.
 */
class ErrorDialogFragment : DialogFragment() {
    /**
     * These fields are set only by newInstance.
     */
    private var title = ""
    private var messages = listOf<String>()
    private var buttonText: String? = null
    private var onButtonClick: () -> Unit = {}

    companion object {
        fun newInstance(
            title: String,
            messages: List<String>,
            buttonText: String?,
            onButtonClick: () -> Unit
        ) = ErrorDialogFragment().apply {
            this.title = title
            this.messages = messages
            this.buttonText = buttonText
            this.onButtonClick = onButtonClick
            // The popup stays until its button or ErrorHelper closes it.
            isCancelable = false
        }
    }

    override fun onStart() {
        super.onStart()
        // The window exists only once the dialog has started. This makes it full width, with its
        // height fitted to the content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Clears the dialog's own window background, so only the layout is drawn.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = inflater.inflate(R.layout.dialog_error_popup, container, false)
        view.findViewById<TextView>(R.id.errorTitle).text = title

        val messageList = view.findViewById<LinearLayout>(R.id.messageListContainer)
        // One white line per message, in list order. An empty list adds none.
        messages.forEach { message ->
            messageList.addView(TextView(requireContext()).apply {
                text = message
                setTextColor(Color.WHITE)
            })
        }

        // With a null buttonText the button keeps the layout's setting and gets no click handler.
        buttonText?.let { text ->
            view.findViewById<Button>(R.id.errorPositiveButton).apply {
                this.text = text
                visibility = View.VISIBLE
                setOnClickListener {
                    // Dismissed before the callback runs, so ErrorHelper no longer counts this
                    // popup if the callback shows another.
                    ErrorHelper.dismissErrorPopup()
                    onButtonClick()
                }
            }
        }

        val links = view.findViewById<LinearLayout>(R.id.linksContainer)
        // Read on click, so that links that came with the start-up data are used.
        mapOf<Int, GlobalManager.() -> String>(
            R.id.discordButton to { discordUrl },
            R.id.zendeskButton to { supportUrl },
            R.id.managerGamingButton to { managerGamingUrl }
        ).forEach { (id, url) ->
            links.findViewById<Button>(id).setOnClickListener {
                try {
                    // The extension lambda reads the URL from GlobalManager at click time.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(GlobalManager.getInstance().url())))
                } catch (e: Exception) {
                    // no app available to open the link
                }
            }
        }
        return view
    }
}
