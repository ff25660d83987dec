package app.monitor;

import com.google.firebase.database.GenericTypeIndicator;

/** @noinspection rawtypes*/
public final class AppListTypeToken extends GenericTypeIndicator {

}
