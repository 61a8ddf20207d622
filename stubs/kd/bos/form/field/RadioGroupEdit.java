// Stand-in for the host platform: a radio group control.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class RadioGroupEdit extends Control {
}
