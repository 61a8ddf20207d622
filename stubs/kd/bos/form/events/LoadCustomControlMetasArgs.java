// Stand-in for the host platform.
package kd.bos.form.events;

public class LoadCustomControlMetasArgs {
}
