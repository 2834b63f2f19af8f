/*
 * Shared base for several parcelables here; its one field is excluded from Jackson JSON mapping.
 */
package de.velnerex.crm.module.session.parcelable;

import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class AbstractParcelable implements Parcelable {

	@JsonIgnore
	int stability;

}
