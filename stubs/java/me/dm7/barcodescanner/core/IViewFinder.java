// Stand-in for me.dm7.barcodescanner.core.IViewFinder (barcodescanner 1.9, not served): the frame
// drawn over the camera preview.
package me.dm7.barcodescanner.core;

public interface IViewFinder {
    void setViewFinderOffset(int offset);
    void setBorderCornerRadius(int radius);
    void setBorderCornerRounded(boolean rounded);
    void setSquareViewFinder(boolean square);
    void setBorderColor(int color);
}
