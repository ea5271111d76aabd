package quatezo.android.util;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

/**
 * Told when the user removes a chip with its close icon.
 */
public interface ChipGroupClassListener {
    void onChipRemoved(ChipGroup chipGroup, Chip chip);
}
