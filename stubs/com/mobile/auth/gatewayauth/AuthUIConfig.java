/* Stand-in for Aliyun's one-tap phone login SDK (a sign-in service, not served): the login page's look; the page itself is not rebuilt. */
package com.mobile.auth.gatewayauth;

public class AuthUIConfig {
  public static class Builder {
    /**
     * Every setter in this stub ignores its argument and only returns the builder. The SDK's
     * builder keeps each value for the login page, so no style set here has any effect.
     */
    public Builder setPageBackgroundPath(String value) {
      return this;
    }

    public Builder setNavColor(int value) {
      return this;
    }

    public Builder setNavTextColor(int value) {
      return this;
    }

    public Builder setNavTextSizeDp(int value) {
      return this;
    }

    public Builder setNavReturnImgPath(String value) {
      return this;
    }

    public Builder setSloganTextColor(int value) {
      return this;
    }

    public Builder setSloganTextSizeDp(int value) {
      return this;
    }

    public Builder setLogoHidden(boolean value) {
      return this;
    }

    public Builder setNumberColor(int value) {
      return this;
    }

    public Builder setNumberSizeDp(int value) {
      return this;
    }

    public Builder setNumberTextSpace(float value) {
      return this;
    }

    public Builder setPrivacyOffsetY(int value) {
      return this;
    }

    public Builder setLogBtnOffsetY(int value) {
      return this;
    }

    public Builder setSwitchOffsetY(int value) {
      return this;
    }

    public Builder setLogBtnBackgroundPath(String value) {
      return this;
    }

    public Builder setLogBtnTextColor(int value) {
      return this;
    }

    public Builder setLogBtnTextSizeDp(int value) {
      return this;
    }

    public Builder setLogBtnMarginLeftAndRight(int value) {
      return this;
    }

    public Builder setLogBtnHeight(int value) {
      return this;
    }

    public Builder setSwitchAccHidden(boolean value) {
      return this;
    }

    public Builder setSwitchAccTextColor(int value) {
      return this;
    }

    public Builder setSwitchAccTextSizeDp(int value) {
      return this;
    }

    public Builder setAppPrivacyOne(String first, String second) {
      return this;
    }

    public Builder setAppPrivacyTwo(String first, String second) {
      return this;
    }

    public Builder setAppPrivacyColor(int first, int second) {
      return this;
    }

    public Builder setPrivacyOneColor(int value) {
      return this;
    }

    public Builder setPrivacyTwoColor(int value) {
      return this;
    }

    public Builder setPrivacyThreeColor(int value) {
      return this;
    }

    public Builder setPrivacyOperatorColor(int value) {
      return this;
    }

    public Builder setPrivacyTextSizeDp(int value) {
      return this;
    }

    public Builder setVendorPrivacyPrefix(String value) {
      return this;
    }

    public Builder setVendorPrivacySuffix(String value) {
      return this;
    }

    public Builder setLogBtnToastHidden(boolean value) {
      return this;
    }

    public Builder setWebHiddeProgress(boolean value) {
      return this;
    }

    public Builder setWebNavColor(int value) {
      return this;
    }

    public Builder setWebNavTextColor(int value) {
      return this;
    }

    public Builder setWebNavTextSizeDp(int value) {
      return this;
    }

    public Builder setWebNavReturnImgPath(String value) {
      return this;
    }

    public Builder setWebViewStatusBarColor(int value) {
      return this;
    }

    public Builder setPrivacyAlertIsNeedShow(boolean value) {
      return this;
    }

    public Builder setPrivacyAlertIsNeedAutoLogin(boolean value) {
      return this;
    }

    public Builder setPrivacyAlertAlignment(int value) {
      return this;
    }

    public Builder setPrivacyAlertBackgroundColor(int value) {
      return this;
    }

    public Builder setPrivacyAlertMaskAlpha(float value) {
      return this;
    }

    public Builder setPrivacyAlertWidth(int value) {
      return this;
    }

    public Builder setPrivacyAlertHeight(int value) {
      return this;
    }

    public Builder setPrivacyAlertCornerRadiusArray(int[] value) {
      return this;
    }

    public Builder setPrivacyAlertTitleTextSize(int value) {
      return this;
    }

    public Builder setPrivacyAlertTitleColor(int value) {
      return this;
    }

    public Builder setPrivacyAlertContentTextSize(int value) {
      return this;
    }

    public Builder setPrivacyAlertContentColor(int value) {
      return this;
    }

    public Builder setPrivacyAlertContentBaseColor(int value) {
      return this;
    }

    public Builder setPrivacyAlertContentHorizontalMargin(int value) {
      return this;
    }

    public Builder setPrivacyAlertContentAlignment(int value) {
      return this;
    }

    public Builder setPrivacyAlertContentVerticalMargin(int value) {
      return this;
    }

    public Builder setPrivacyAlertBtnTextColor(int value) {
      return this;
    }

    public Builder setPrivacyAlertBtnBackgroundImgPath(String value) {
      return this;
    }

    public Builder setPrivacyAlertBtnHeigth(int value) {
      return this;
    }

    public Builder setLightColor(boolean value) {
      return this;
    }

    public Builder setBottomNavColor(int value) {
      return this;
    }

    public Builder setStatusBarColor(int value) {
      return this;
    }

    public Builder setScreenOrientation(int value) {
      return this;
    }

    /**
     * The config created here carries no settings, whatever was set on the builder.
     */
    public AuthUIConfig create() {
      return new AuthUIConfig();
    }
  }
}
