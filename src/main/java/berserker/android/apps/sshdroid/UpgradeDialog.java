/*
 * Builds the upgrade prompt as a dialog without a title bar. Its heading text depends on the pro
 * flag, and its upgrade and cancel buttons are wired to separate listeners that both hold this
 * dialog.
 */
package berserker.android.apps.sshdroid;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Upgrade prompt. The pro flag picks the title text, and callerClassName is handed to the purchase
 * screen on upgrade.
 */
public class UpgradeDialog extends Dialog {
  String callerClassName = null;
  private boolean proVersion = false;

  public UpgradeDialog(Activity parent, boolean pro, int style) {
    super(parent, style);
    callerClassName = PurchaseActivity.getActivityClassName(parent);
    proVersion = pro;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestFeature has to run before setContentView, because the window rejects feature requests
    // once content is set.
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.upgrade_dialog);
    TextView text = (TextView)findViewById(R.id.upgrade_version_dialog_title);
    // true shows the pro text and false the unlock text.
    text.setText(proVersion ? R.string.upgrade_version_dialog_pro : R.string.upgrade_version_dialog_unlock);
    Button button = (Button)findViewById(R.id.upgrade_version_dialog_upgrade);
    // Each listener is given this dialog, which both of them dismiss when clicked.
    button.setOnClickListener(new UpgradeClickListener(this));
    button = (Button)findViewById(R.id.upgrade_version_dialog_cancel);
    button.setOnClickListener(new CancelClickListener(this));
  }
}
