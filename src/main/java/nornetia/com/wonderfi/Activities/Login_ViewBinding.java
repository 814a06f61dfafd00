/*
 * Binds Login's views and routes their events to the activity. The password field's editor action
 * goes to onEdit, and all three buttons share onClick, which must tell them apart by the view it
 * gets. The binder keeps each view that has a listener, so unbind can clear both the activity's
 * fields and those listeners. unbind works once only.
 */
package nornetia.com.wonderfi.Activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import nornetia.com.wonderfi.R;

public class Login_ViewBinding implements Unbinder {
  private Login target;

  private View passEtView;
  private View btnForgotPasswordView;
  private View btnSignInView;
  private View btnSignUpView;

  @UiThread
  public Login_ViewBinding(Login target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Login_ViewBinding(final Login target, View source) {
    this.target = target;

    View view;
    target.mMailEt = Utils.findRequiredViewAsType(source, R.id.mailEt, "field 'mMailEt'", EditText.class);
    // The view is found and cast in two steps because the same raw view also gets the editor
    // listener below.
    view = Utils.findRequiredView(source, R.id.passEt, "field 'mPassEt' and method 'onEdit'");
    target.mPassEt = Utils.castView(view, R.id.passEt, "field 'mPassEt'", EditText.class);
    // Kept so unbind can remove the listener, which holds a reference to the activity.
    passEtView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        return target.onEdit(p0, p1, p2);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnForgotPassword, "field 'btnForgotPassword' and method 'onClick'");
    target.btnForgotPassword = Utils.castView(view, R.id.btnForgotPassword, "field 'btnForgotPassword'", TextView.class);
    btnForgotPasswordView = view;
    // The debouncing listener drops rapid repeat taps before forwarding a click, so one tap does
    // not start sign-in or sign-up twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSignIn, "field 'btnSignIn' and method 'onClick'");
    target.btnSignIn = Utils.castView(view, R.id.btnSignIn, "field 'btnSignIn'", TextView.class);
    btnSignInView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSignUp, "field 'btnSignUp' and method 'onClick'");
    target.btnSignUp = Utils.castView(view, R.id.btnSignUp, "field 'btnSignUp'", TextView.class);
    btnSignUpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.llLoading = Utils.findRequiredViewAsType(source, R.id.llLoading, "field 'llLoading'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Login target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target before anything else makes a repeated unbind fail at the check above.
    this.target = null;

    target.mMailEt = null;
    target.mPassEt = null;
    target.btnForgotPassword = null;
    target.btnSignIn = null;
    target.btnSignUp = null;
    target.llLoading = null;

    ((TextView) passEtView).setOnEditorActionListener(null);
    passEtView = null;
    btnForgotPasswordView.setOnClickListener(null);
    btnForgotPasswordView = null;
    btnSignInView.setOnClickListener(null);
    btnSignInView = null;
    btnSignUpView.setOnClickListener(null);
    btnSignUpView = null;
  }
}
