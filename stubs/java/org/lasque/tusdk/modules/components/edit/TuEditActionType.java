/* Stand-in for the TuSDK photo editor (org.lasque.tusdk), which no registry serves. */
package org.lasque.tusdk.modules.components.edit;

/** The editor's tools. */
public enum TuEditActionType {
    TypeRotate, TypeFilter, TypeSkin
}
