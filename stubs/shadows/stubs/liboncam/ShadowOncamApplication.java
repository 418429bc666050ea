package stubs.liboncam;

import android.content.res.AssetManager;

import com.ixlavio.global.OncamApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/** Stand-in for liboncam's start-up (OncamApplication.nativeInit): nothing to set up here. */
@Implements(OncamApplication.class)
public class ShadowOncamApplication extends ShadowApplication {

	@Implementation
	protected void nativeInit(boolean isScreenLarge, AssetManager assets) {
	}
}
