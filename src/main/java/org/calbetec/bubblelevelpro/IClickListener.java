/*
 * Callback interface whose single handler receives the clicked View.
 */
package org.calbetec.bubblelevelpro;

import android.view.View;

public interface IClickListener {
    void onClick(View view);
}
