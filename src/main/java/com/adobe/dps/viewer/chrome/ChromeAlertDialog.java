/*
 * AlertDialog builder that, when given a style descriptor at construction, installs an inflated
 * chrome_alert_dialog layout. Its title, message, divider and buttons then take the descriptor's
 * colours, opacities and font. Each overridden setter (setTitle, setMessage, setCustomTitle,
 * setView) delegates to an apply method. That method writes into the inflated views when they
 * exist and otherwise falls back to the stock builder method. show() creates and shows the dialog
 * first and styles its buttons afterwards. With a null descriptor the class behaves as a plain
 * builder.
 */
package com.adobe.dps.viewer.chrome;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.utils.FontUtils;

public class ChromeAlertDialog extends AlertDialog.Builder implements ChromeView {
    private ChromeStyleDescriptor _styleDescriptor;
    private FontUtils _fontUtils;
    /**
     * This view and the panel and text fields below stay null when the constructor received no
     * descriptor; each apply method checks for them before use.
     */
    private View _dialogView;
    private TextView _title;
    private TextView _message;
    private View _divider;
    private LinearLayout _contentPanel;
    private LinearLayout _topPanel;

    public ChromeAlertDialog(Context ctx, ChromeStyleDescriptor styleDescriptor, FontUtils fontUtils) {
        super(ctx);
        _styleDescriptor = styleDescriptor;
        _fontUtils = fontUtils;
        init(ctx);
    }

    private void init(Context ctx) {
        if(_styleDescriptor != null) {
            _dialogView = View.inflate(ctx, R.layout.chrome_alert_dialog, null);
            // Calling super.setView installs the styled layout directly and bypasses this class's
            // setView override. The override would instead add the view into _contentPanel, which
            // is still null at this point.
            super.setView(_dialogView);
            if(_styleDescriptor.backgroundColor != null) {
                _dialogView.setBackgroundColor(_styleDescriptor.backgroundColor);
            }
            if(_styleDescriptor.backgroundOpacity != null) {
                // View alpha takes a 0–1 float, so the opacity is used as given, unlike the 0–255
                // alpha of a drawable.
                _dialogView.setAlpha(_styleDescriptor.backgroundOpacity);
            }
            _title = (TextView)_dialogView.findViewById(R.id.alertTitle);
            _message = (TextView)_dialogView.findViewById(R.id.message);
            _divider = _dialogView.findViewById(R.id.titleDivider);
            _dialogView.bringToFront();
            _dialogView.setVisibility(View.VISIBLE);
            if(_styleDescriptor.secondaryColor != null) {
                _divider.setBackgroundColor(_styleDescriptor.secondaryColor);
            }
            if(_styleDescriptor.secondaryOpacity != null) {
                _divider.setAlpha(_styleDescriptor.secondaryOpacity);
            }
            _topPanel = (LinearLayout)_dialogView.findViewById(R.id.topPanel);
            _contentPanel = (LinearLayout)_dialogView.findViewById(R.id.contentPanel);
        }
    }

    @Override
    public ChromeAlertDialog setTitle(CharSequence title) {
        return applyTitle(title);
    }

    @Override
    public ChromeAlertDialog setTitle(int titleId) {
        return applyTitle(titleId);
    }

    public ChromeAlertDialog applyTitle(CharSequence title) {
        if(_styleDescriptor != null && _title != null) {
            // Falls back to the builder's title when no styled title view was inflated.
            _title.setText(title);
            if(_styleDescriptor.fontColor != null) {
                _title.setTextColor(_styleDescriptor.fontColor);
            }
            if(_styleDescriptor.backgroundColor != null) {
                _title.setBackgroundColor(_styleDescriptor.backgroundColor);
            }
            if(_styleDescriptor.backgroundOpacity != null) {
                _title.setAlpha(_styleDescriptor.backgroundOpacity);
            }
            if(_styleDescriptor.fontFace != null) {
                _title.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));
            }
            if(_styleDescriptor.fontSize != null) {
                _title.setTextSize(_styleDescriptor.fontSize);
            }
        } else {
            super.setTitle(title);
        }
        return this;
    }

    /**
     * Applies the same styling as the CharSequence overload, except that backgroundOpacity is not
     * applied to the title here.
     */
    public ChromeAlertDialog applyTitle(int titleId) {
        if(_styleDescriptor != null && _title != null) {
            _title.setText(titleId);
            if(_styleDescriptor.fontColor != null) {
                _title.setTextColor(_styleDescriptor.fontColor);
            }
            if(_styleDescriptor.backgroundColor != null) {
                _title.setBackgroundColor(_styleDescriptor.backgroundColor);
            }
            if(_styleDescriptor.fontFace != null) {
                _title.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));
            }
            if(_styleDescriptor.fontSize != null) {
                _title.setTextSize(_styleDescriptor.fontSize);
            }
        } else {
            super.setTitle(titleId);
        }
        return this;
    }

    @Override
    public ChromeAlertDialog setCustomTitle(View customTitleView) {
        return applyCustomTitle(customTitleView);
    }

    public ChromeAlertDialog applyCustomTitle(View customTitleView) {
        if(_styleDescriptor != null && _topPanel != null) {
            // Each call appends another child to topPanel instead of replacing a view added
            // earlier.
            _topPanel.addView(customTitleView);
        } else {
            super.setCustomTitle(customTitleView);
        }
        return this;
    }

    @Override
    public ChromeAlertDialog setMessage(int messageId) {
        return applyMessage(messageId);
    }

    @Override
    public ChromeAlertDialog setMessage(CharSequence message) {
        return applyMessage(message);
    }

    /**
     * Both message overloads apply the same five style fields as the CharSequence title overload,
     * background opacity included.
     */
    public ChromeAlertDialog applyMessage(int messageId) {
        if(_styleDescriptor != null && _message != null) {
            _message.setText(messageId);
            if(_styleDescriptor.fontColor != null) {
                _message.setTextColor(_styleDescriptor.fontColor);
            }
            if(_styleDescriptor.backgroundColor != null) {
                _message.setBackgroundColor(_styleDescriptor.backgroundColor);
            }
            if(_styleDescriptor.backgroundOpacity != null) {
                _message.setAlpha(_styleDescriptor.backgroundOpacity);
            }
            if(_styleDescriptor.fontFace != null) {
                _message.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));
            }
            if(_styleDescriptor.fontSize != null) {
                _message.setTextSize(_styleDescriptor.fontSize);
            }
        } else {
            super.setMessage(messageId);
        }
        return this;
    }

    public ChromeAlertDialog applyMessage(CharSequence message) {
        if(_styleDescriptor != null && _message != null) {
            _message.setText(message);
            if(_styleDescriptor.fontColor != null) {
                _message.setTextColor(_styleDescriptor.fontColor);
            }
            if(_styleDescriptor.backgroundColor != null) {
                _message.setBackgroundColor(_styleDescriptor.backgroundColor);
            }
            if(_styleDescriptor.backgroundOpacity != null) {
                _message.setAlpha(_styleDescriptor.backgroundOpacity);
            }
            if(_styleDescriptor.fontFace != null) {
                _message.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));
            }
            if(_styleDescriptor.fontSize != null) {
                _message.setTextSize(_styleDescriptor.fontSize);
            }
        } else {
            super.setMessage(message);
        }
        return this;
    }

    @Override
    public ChromeAlertDialog setView(View view) {
        return applyView(view);
    }

    public ChromeAlertDialog applyView(View view) {
        if(_styleDescriptor != null && _contentPanel != null && _dialogView != null) {
            // The supplied view goes into contentPanel, and the layout's scroll view is hidden so
            // the custom view takes its place in the content area.
            _contentPanel.addView(view);
            ScrollView scrollView = (ScrollView)_dialogView.findViewById(R.id.scrollView);
            scrollView.setVisibility(View.GONE);
        } else {
            super.setView(view);
        }
        return this;
    }

    @Override
    public AlertDialog show() {
        // Buttons are only available from the dialog after it has been shown, so styling comes
        // after show(). Buttons that were never added to the builder come back null, and
        // customizeButton skips them.
        AlertDialog dialog = create();
        dialog.show();
        if(_styleDescriptor != null) {
            Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            customizeButton(negative);
            customizeButton(positive);
            customizeButton(neutral);
        }
        return dialog;
    }

    private void customizeButton(Button button) {
        if(button != null && _styleDescriptor != null) {
            if(_styleDescriptor.primaryColor != null) {
                button.setBackgroundColor(_styleDescriptor.primaryColor);
            }
            if(_styleDescriptor.fontColorHighlighted != null) {
                button.setTextColor(_styleDescriptor.fontColorHighlighted);
            }
            if(_styleDescriptor.backgroundColor != null) {
                // getRootView reaches the dialog window's root, so this repaints the whole dialog
                // background; it repeats once for each button that exists.
                button.getRootView().setBackgroundColor(_styleDescriptor.backgroundColor);
            }
            if(_styleDescriptor.primaryOpacity != null) {
                // primaryOpacity is a 0–1 view alpha applied to the whole button, text included.
                button.setAlpha(_styleDescriptor.primaryOpacity);
            }
            if(_styleDescriptor.fontFace != null) {
                button.setTypeface(_fontUtils.getFontFace(_styleDescriptor.fontFace));
            }
            if(_styleDescriptor.fontSize != null) {
                button.setTextSize(_styleDescriptor.fontSize);
            }
        }
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor styleDescriptor, FontUtils fontUtils) {
        // Only the fields are replaced here; nothing is inflated or restyled now. A descriptor
        // first supplied at this point leaves _title, _message and the panels null, so the apply
        // methods still use the stock builder. It still styles the buttons in show().
        _styleDescriptor = styleDescriptor;
        _fontUtils = fontUtils;
    }
}
