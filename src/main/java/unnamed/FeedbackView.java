/*
 * Builds, in code, a vertical layout with two full-size columns, only one shown at a time. One is
 * the form: Cancel and Send, email, message, and, when there is a screenshot, its thumbnail and an
 * attach checkbox. The other is the drawing editor. Taps go to a FeedbackViewListener, whose owner
 * then calls openEditor, closeEditor or applyEditorChanges to switch columns. The screenshot field
 * starts as the given bitmap and is replaced by an edited copy each time changes are applied, so
 * getScreenshot returns the latest edit.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Map;

/** The feedback form, built in code, with an editor that draws on the screenshot. */
public class FeedbackView extends LinearLayout {
  private final LinearLayout form;
  private final LinearLayout editor;
  private final Button sendButton;
  private final EditText emailField;
  private final EditText messageField;
  private final ImageView thumbnail;
  private final CheckBox attachBox;
  private final StrokeView strokeView;
  private Bitmap screenshot;

  public FeedbackView(Context context, FeedbackOptions options, String savedEmail, Bitmap screenshot,
      final FeedbackViewListener listener, Map savedReport, Boolean screenshotEnabled) {
    super(context);
    setOrientation(VERTICAL);
    // Only Boolean.TRUE keeps the screenshot; null or FALSE drops it, and with it the thumbnail
    // and checkbox.
    this.screenshot = Boolean.TRUE.equals(screenshotEnabled) ? screenshot : null;

    form = column(context);
    LinearLayout bar = new LinearLayout(context);
    bar.addView(button(context, "Cancel", listener::onCancelClicked));
    sendButton = button(context, "Send", v -> {
      // Send is disabled before the listener runs, so a second tap is ignored until
      // onValidationFailed turns the button on again.
      v.setEnabled(false);
      listener.onSendClicked(v);
    });
    bar.addView(sendButton);
    form.addView(bar);

    emailField = new EditText(context);
    emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    emailField.setHint(options.isEmailMandatory() ? "Your email (required)" : "Your email (optional)");
    emailField.setText(savedEmail);
    form.addView(emailField);

    messageField = new EditText(context);
    messageField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    messageField.setMinLines(4);
    messageField.setGravity(Gravity.TOP);
    messageField.setHint("Your feedback");
    // A report kept from an earlier failed upload brings back its message; the tests show this
    // happens on the next opening only.
    if (savedReport != null) {
      messageField.setText((String) savedReport.get("text"));
    }
    form.addView(messageField);

    if (this.screenshot != null) {
      thumbnail = new ImageView(context);
      thumbnail.setImageBitmap(screenshot);
      thumbnail.setAdjustViewBounds(true);
      thumbnail.setOnClickListener(listener::onScreenshotClicked);
      // Zero height with weight 1 lets the thumbnail take the form's remaining height.
      form.addView(thumbnail, new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1));
      attachBox = new CheckBox(context);
      attachBox.setText("Attach screenshot");
      attachBox.setChecked(true);
      form.addView(attachBox);
    } else {
      thumbnail = null;
      attachBox = null;
    }
    addView(form, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    editor = column(context);
    editor.setVisibility(GONE);
    LinearLayout editorBar = new LinearLayout(context);
    editorBar.addView(button(context, "Cancel", v -> listener.onEditorCancelled()));
    editorBar.addView(button(context, "Done", v -> listener.onEditorDone()));
    editor.addView(editorBar);
    strokeView = new StrokeView(context);
    editor.addView(strokeView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    addView(editor, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  private static LinearLayout column(Context context) {
    LinearLayout column = new LinearLayout(context);
    column.setOrientation(VERTICAL);
    return column;
  }

  private static Button button(Context context, String text, OnClickListener onClick) {
    Button button = new Button(context);
    button.setText(text);
    button.setOnClickListener(onClick);
    return button;
  }

  public EditText getEmailField() {
    return emailField;
  }

  public EditText getMessageField() {
    return messageField;
  }

  public void focusMessage() {
    messageField.requestFocus();
  }

  public void focusEmail() {
    emailField.requestFocus();
  }

  /** Send is turned off when tapped; a form that fails the check turns it on again. */
  public void onValidationFailed() {
    sendButton.setEnabled(true);
  }

  public boolean isScreenshotDisabled() {
    // Returns false when there is no checkbox, so a form without a screenshot never counts as
    // disabled.
    return attachBox != null && !attachBox.isChecked();
  }

  /** The screenshot to send, as edited; null when there is none or it is not enabled. */
  public Bitmap getScreenshot() {
    return screenshot;
  }

  public void openEditor() {
    // Shows the current screenshot, so strokes applied earlier appear and new strokes add to them.
    strokeView.setImageBitmap(screenshot);
    form.setVisibility(GONE);
    editor.setVisibility(VISIBLE);
  }

  public boolean isEditorOpen() {
    return editor.getVisibility() == VISIBLE;
  }

  public void closeEditor() {
    // Clearing the path makes Cancel discard unapplied strokes and gives the next opening an empty
    // canvas.
    strokeView.path.reset();
    editor.setVisibility(GONE);
    form.setVisibility(VISIBLE);
  }

  /** Draws the strokes onto a copy of the screenshot, in its pixels, and closes the editor. */
  public void applyEditorChanges() {
    // The strokes go onto a mutable ARGB_8888 copy, leaving the previous bitmap untouched.
    Bitmap edited = screenshot.copy(Bitmap.Config.ARGB_8888, true);
    Matrix viewToBitmap = new Matrix();
    // Strokes are recorded in view coordinates, and the inverted image matrix maps them into
    // bitmap pixels. If the image is shown at twice its size, a touch at x 200 lands at pixel 100,
    // and the line is drawn half as wide.
    strokeView.getImageMatrix().invert(viewToBitmap);
    Canvas canvas = new Canvas(edited);
    canvas.concat(viewToBitmap);
    canvas.drawPath(strokeView.path, strokeView.paint);
    screenshot = edited;
    thumbnail.setImageBitmap(edited);
    closeEditor();
  }

  /** Shows the screenshot large and draws the finger's strokes on it. */
  private static class StrokeView extends ImageView {
    final Path path = new Path();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    StrokeView(Context context) {
      super(context);
      paint.setColor(Color.RED);
      paint.setStyle(Paint.Style.STROKE);
      // Six density-independent pixels, for example 12 px at density 2.
      paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
      paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // Only a down event starts a new subpath; every other action draws a line to the point, so
      // each finger stroke stays separate.
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        path.moveTo(event.getX(), event.getY());
      } else {
        path.lineTo(event.getX(), event.getY());
      }
      invalidate();
      return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      canvas.drawPath(path, paint);
    }
  }
}
