package nornetia.com.wonderfi;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps added tabs in a list and never puts their indicators in
 * the TabWidget, as the real TabHost does; ConnectFragment shows and hides those indicators. These
 * shadows replace it and its TabSpec shadow and shadow nothing, so the platform's TabHost runs.
 * Use both: {@code @Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})}.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
