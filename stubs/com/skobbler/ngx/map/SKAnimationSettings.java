// Stand-in for the Skobbler maps SDK's SKAnimationSettings: how an annotation appears.
package com.skobbler.ngx.map;

public class SKAnimationSettings {

    public static final SKAnimationSettings ANIMATION_NONE = new SKAnimationSettings();
}
