/*
 * Kinds of branding image, one of two values: logo or background.
 */
package vc.bjn.catalyst.common.enums;

public enum BrandingImageType {
    LOGO,
    BACKGROUND
}
