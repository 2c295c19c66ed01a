/*
 * Copies one named extra from a source intent to the next intent, converting it through its string
 * form into the declared ExtraType.
 */
package org.welmemex.flowengine.rules;

import android.content.Intent;

import org.welmemex.flowengine.enums.ExtraType;
import org.welmemex.flowengine.exceptions.WorkflowException;

public class PassExtra implements Rule {

    private String extraName;
    private ExtraType type;

    public PassExtra(String extraName, ExtraType dataType) {
        this.extraName = extraName;
        type = dataType;
    }

    @Override
    public void doRule(Intent intent, Intent nextIntent) {

        Object value = null;

        // A missing extras bundle or key leaves nextIntent unchanged.
        if (intent.getExtras() != null) {
            value = intent.getExtras().get(this.extraName);
        }

        if (value != null) {

            // Every value is converted via toString, so Integer 5 with type STRING becomes "5",
            // while "abc" with type INT throws NumberFormatException.
            switch (type) {
                case BOOLEAN:
                    // parseBoolean yields true only for "true" in any case; "yes" becomes false.
                    nextIntent.putExtra(extraName, Boolean.parseBoolean(value.toString()));
                    break;
                case STRING:
                    nextIntent.putExtra(extraName, value.toString());
                    break;
                case INT:
                    nextIntent.putExtra(extraName, Integer.parseInt(value.toString()));
                    break;
                case LONG:
                    nextIntent.putExtra(extraName, Long.parseLong(value.toString()));
                    break;
                case DOUBLE:
                    nextIntent.putExtra(extraName, Double.parseDouble(value.toString()));
                    break;
                default:
                    // Reached for any ExtraType constant not listed above.
                    String message = String.format("Extra data type was %s. Expected was int\\long\\double\\string\\boolean. Use the ExtraType enum!", type);
                    throw new WorkflowException(message);

            }
        }

    }

}
