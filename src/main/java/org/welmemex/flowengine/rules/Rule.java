/*
 * Reads from one intent and writes to another, as PassExtra does with a single extra.
 */
package org.welmemex.flowengine.rules;

import android.content.Intent;

public interface Rule {

    public void doRule(Intent previousIntent, Intent nextIntent);

}
