/*
 * Connects the Register activity to its layout: each annotated field is looked up by id and
 * assigned, the last-name and confirm-password fields forward keyboard actions to onEdit, and the
 * sign-up button and login link forward clicks to onClick. The four views that carry listeners are
 * kept so unbind can detach them later. unbind clears every field and listener and may be called
 * only once; a second call throws.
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
import nornetia.com.wonderfi.Views.TranslatedTextView;

public class Register_ViewBinding implements Unbinder {
  private Register target;

  private View lnameEtView;
  private View passEt2View;
  private View btnSignUpView;
  private View tvToLoginView;

  @UiThread
  public Register_ViewBinding(Register target) {
    // Uses the window's decor view as the root, so every id is searched in the activity's whole
    // view tree.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Register_ViewBinding(final Register target, View source) {
    this.target = target;

    View view;
    // A missing view or a view of another type makes binding throw at once, naming the field in
    // the message, instead of leaving a null field to fail later.
    target.etFirstName = Utils.findRequiredViewAsType(source, R.id.fnameEt, "field 'etFirstName'", EditText.class);
    view = Utils.findRequiredView(source, R.id.lnameEt, "field 'etLastName' and method 'onEdit'");
    target.etLastName = Utils.castView(view, R.id.lnameEt, "field 'etLastName'", EditText.class);
    // Kept so unbind can remove this listener; the same pattern holds for passEt2View,
    // btnSignUpView and tvToLoginView.
    lnameEtView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        return target.onEdit(p0, p1, p2);
      }
    });
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.mailEt, "field 'etEmail'", EditText.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.passEt, "field 'etPassword'", EditText.class);
    view = Utils.findRequiredView(source, R.id.passEt2, "field 'etPassword2' and method 'onEdit'");
    target.etPassword2 = Utils.castView(view, R.id.passEt2, "field 'etPassword2'", EditText.class);
    passEt2View = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        return target.onEdit(p0, p1, p2);
      }
    });
    target.llDetails = Utils.findRequiredViewAsType(source, R.id.llDetails, "field 'llDetails'", LinearLayout.class);
    target.llMoreDetails = Utils.findRequiredViewAsType(source, R.id.llMoreDetails, "field 'llMoreDetails'", LinearLayout.class);
    target.llLoading = Utils.findRequiredViewAsType(source, R.id.llLoading, "field 'llLoading'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btnSignUp, "field 'btnSignUp' and method 'onClick'");
    target.btnSignUp = Utils.castView(view, R.id.btnSignUp, "field 'btnSignUp'", TranslatedTextView.class);
    btnSignUpView = view;
    // The debouncing listener drops clicks that arrive in quick succession, so a rapid double tap
    // reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tvToLogin, "field 'tvToLogin' and method 'onClick'");
    target.tvToLogin = Utils.castView(view, R.id.tvToLogin, "field 'tvToLogin'", TranslatedTextView.class);
    tvToLoginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.tvSubtitle = Utils.findRequiredViewAsType(source, R.id.tvSubtitle, "field 'tvSubtitle'", TranslatedTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Register target = this.target;
    // target doubles as the bound flag: it is nulled just below, so a second unbind fails here
    // instead of touching cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views.
    target.etFirstName = null;
    target.etLastName = null;
    target.etEmail = null;
    target.etPassword = null;
    target.etPassword2 = null;
    target.llDetails = null;
    target.llMoreDetails = null;
    target.llLoading = null;
    target.btnSignUp = null;
    target.tvToLogin = null;
    target.tvSubtitle = null;

    ((TextView) lnameEtView).setOnEditorActionListener(null);
    lnameEtView = null;
    ((TextView) passEt2View).setOnEditorActionListener(null);
    passEt2View = null;
    btnSignUpView.setOnClickListener(null);
    btnSignUpView = null;
    tvToLoginView.setOnClickListener(null);
    tvToLoginView = null;
  }
}
