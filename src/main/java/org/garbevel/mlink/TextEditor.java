package org.garbevel.mlink;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

/////////////////////
// Android text editing
final class TextEditor {

    // Field flags
    static final int F_NO_SUGGEST = 0x01; // suppress prediction and autocorrect
    static final int F_DECIMAL    = 0x02; // allow a decimal point
    static final int F_NEGATIVE   = 0x04; // allow a leading minus

    /**
     * Modes for build(); any value not listed here is handled like FREE.
     */
    static final int FREE = 0, UPPER = 1, NUMBER = 2, PASSWORD = 3;

    private final MainActivity act;
    private Target target;       // lazily created on the UI thread, left hidden
    /**
     * Below zero means closed, and push() drops every event while it is.
     */
    private int session = -1;    // active editing session id, or closed
    private boolean multiline;   // single-line fields finish on Done; multi-line ones don't
    private boolean kbdSeen;     // soft keyboard was observed on this session

    TextEditor(MainActivity a) { act = a; }
    
    /**
     * Hidden EditText that receives the soft keyboard input.
     */
    private final class Target extends EditText {
        Target(Context c) { super(c); }
        
        @Override public boolean onKeyPreIme(int keyCode, KeyEvent ev) {
            // Both the down and up events of Back are consumed, but only the up event finishes, so
            // one press ends the session exactly once.
            if (keyCode == KeyEvent.KEYCODE_BACK && session >= 0) {
                if (ev.getAction() == KeyEvent.ACTION_UP) finish(true);
                return true; // swallow Back while a session is active
            }
            return super.onKeyPreIme(keyCode, ev);
        }
        @Override protected void onSelectionChanged(int s, int e) {
            // The EditText constructor may call this before target is assigned; push() returns
            // early while target is null.
            super.onSelectionChanged(s, e); push(0);
        }
    }

    /** Route cross-thread requests onto the UI thread. */
    void show(String text, int cap, boolean multiline, int mode, int flags, int session) {
        act.runOnUiThread(() -> build(text, cap, multiline, mode, flags, session));
    }
    
    /** @see #show(String, int, boolean, int, int, int) */
    void cancel() { act.runOnUiThread(() -> finish(false)); }
    
    /** @see #show(String, int, boolean, int, int, int) */
    void done()   { act.runOnUiThread(() -> finish(true));  }

    /**
     * Soft-keyboard height, reported by {@link MainActivity}. Once the keyboard has been
     * seen in this session, its closing ({@code heightPx <= 0}) finishes the session.
     */
    void keyboard(int heightPx) {
        // A zero height before the keyboard has appeared does not end the session, because the
        // keyboard may still be opening.
        if (session < 0) return;
        if (heightPx > 0) kbdSeen = true;
        else if (kbdSeen) finish(true);
    }

    // Core

    private void finish(boolean ok) {
        if (session < 0 || target == null) return;
        // Commit the final state before further edits are ignored
        Target t = target;
        // This must run before session is cleared, since push() ignores calls once session is
        // below zero. Commit codes: 0 is a live edit, 1 is accepted, 2 is cancelled.
        push(ok ? 1 : 2);
      	// clear state
      	session = -1;
        kbdSeen = false;
        // disable and hide the keyboard (by clearing and unfocusing the view)
        t.setFilters(new InputFilter[0]);
        t.clearFocus();
        t.setFocusable(false);
        InputMethodManager imm = (InputMethodManager)
          act.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(t.getWindowToken(), 0);
    }

    private void build(String text, int cap, boolean multiline, int mode, int flags, int session) {
        // Close any prior session first
      	if (this.session >= 0) finish(false);

        Target t = ensureTarget();
        this.multiline = multiline;
        kbdSeen = false;

        // Apply per-field configuration
        t.setFilters(new InputFilter[0]);

        final boolean noSuggest = (flags & F_NO_SUGGEST) != 0;
        int it;
        switch (mode) {
            // UPPER and PASSWORD ignore F_NO_SUGGEST, and F_DECIMAL and F_NEGATIVE take effect
            // only in NUMBER mode.
            case UPPER   -> { it = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS; }
            case PASSWORD-> { it = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD; }
            case NUMBER  -> {
                it = InputType.TYPE_CLASS_NUMBER;
                if ((flags & F_DECIMAL) != 0) it |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
                if ((flags & F_NEGATIVE) != 0) it |= InputType.TYPE_NUMBER_FLAG_SIGNED;
            }
            default      -> {
                it = InputType.TYPE_CLASS_TEXT;
                if (noSuggest) it |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            }
        }
        // Number fields never get the multi-line type flag, even when the view itself is set to
        // multi-line.
        if (multiline && mode != NUMBER) it |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        if (multiline) {
            t.setSingleLine(false);
            t.setInputType(it);
            // With no enter action, Enter inserts a newline instead of sending an editor action.
            t.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION
              | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        } else {
          	// Done keyboards on single-lines
            t.setSingleLine(true);
            t.setInputType(it);
            t.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN
              | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        }

        // Seed content with the current value
      	this.session = -1; // mute listener while seeding
        t.setText(text);
        t.setSelection(t.getText().length());
        // The cap is set after seeding, so seed text longer than cap stays whole and only later
        // edits are limited.
        if (cap > 0) t.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(cap) });
        this.session = session;

        t.setFocusableInTouchMode(true);
        t.setFocusable(true);
        t.requestFocus();
        InputMethodManager imm = (InputMethodManager)
          act.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Restarting input makes the keyboard pick up the new input type and IME options.
            imm.restartInput(t);
            imm.showSoftInput(t, 0);
          	// One retry after the window has settled
            t.postDelayed(() -> {
                // The retry is skipped if another session started, the keyboard already appeared,
                // or the view changed.
                if (this.session == session && !kbdSeen && target == t) {
                    imm.showSoftInput(t, 0);
                }
            }, 250);
        }
      	// initial snapshot
        push(0);
    }
    
    ////////////////////////////
    // Hidden input view
    private Target ensureTarget() {
        // One hidden view is created per editor and reused for every session.
        if (target != null) return target;
        Target t = new Target(act);
        t.setBackground(null);
        // Transparent, cursorless and tiny, it stays invisible but can still hold focus for the
        // IME.
        t.setTextColor(0x00000000);
        t.setHighlightColor(0x00000000);
        t.setCursorVisible(false);
        t.setPadding(0, 0, 0, 0);
        t.setTextSize(1f);
        t.setLongClickable(false);
        t.setFocusable(false);
      	// keep the hidden view out of accessibility and autofill
        t.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        t.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_NO);
        
        t.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Every text change, including IME composing updates, sends a live snapshot.
            @Override public void afterTextChanged(Editable e) { push(0); }
        });
        t.setOnEditorActionListener((v, actionId, ev) -> {
            // The flag is read when the action fires, so it follows the current session's setting.
            if (multiline) return false;
            // Only the Enter key-down event counts, so the key-up event does not finish a second
            // time.
            if (actionId == EditorInfo.IME_ACTION_DONE
             || actionId == EditorInfo.IME_ACTION_GO
             || actionId == EditorInfo.IME_ACTION_NEXT
             || actionId == EditorInfo.IME_ACTION_SEND
             || (ev != null && ev.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && ev.getAction()  == KeyEvent.ACTION_DOWN)) {
                finish(true);
                return true;
            }
            return false;
        });
        act.addContentView(t, new FrameLayout.LayoutParams(1, 1));
        target = t;
        return t;
    }

    // Push text, selection and composing span to the activity
    private void push(int commit) {
        Target t = target;
        if (t == null || session < 0) return;
      	// snapshot text; a missing composing span is reported as 0,0
        Editable ed   = t.getText();
        int cs = android.view.inputmethod.BaseInputConnection
          .getComposingSpanStart(ed);
      	int ce = android.view.inputmethod.BaseInputConnection
          .getComposingSpanEnd(ed);
        // If either end is missing, both are reported as 0.
        if (cs < 0 || ce < 0) cs = ce = 0;
        act.pushEdit(session, ed.toString(), t.getSelectionStart(),
          t.getSelectionEnd(), cs, ce, commit);
    }
}
