// Stand-in for AndroidAutoSize's me.jessyan.autosize.internal.CancelAdapt: the marker of a screen left unscaled.
package me.jessyan.autosize.internal;

public interface CancelAdapt {
}
