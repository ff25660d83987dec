package app.monitor;

import com.google.firebase.database.GenericTypeIndicator;
import com.jalrenix.app.models.App;

import java.util.ArrayList;

/** Type token for reading a child's apps node as a list of App. */
public final class AppListTypeToken extends GenericTypeIndicator<ArrayList<App>> {

}
