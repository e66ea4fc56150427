/* Stand-in for the TuSDK photo editor (org.lasque.tusdk), which no registry serves. */
package org.lasque.tusdk.impl.activity;

/** The editor's last screen; this stand-in's editor is a dialog, so none is handed on. */
public class TuFragment {
}
