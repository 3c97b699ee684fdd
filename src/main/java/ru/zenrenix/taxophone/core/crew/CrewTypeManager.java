/*
 * Resolves the user's chosen crew type by matching the stored id against the backend's list. The
 * list is fetched once and kept in memory for the life of the process.
 */
package ru.zenrenix.taxophone.core.crew;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi;
import ru.zenrenix.taxophone.core.logging.ErrorLogger;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

public class CrewTypeManager {

    private static final CrewTypeManager INSTANCE = new CrewTypeManager();

    /**
     * Null until the first successful load. A failed load leaves it null, so the next call tries
     * again.
     */
    private CrewType[] crewTypes;

    public static CrewTypeManager getInstance() {
        return INSTANCE;
    }

    /**
     * The crew type whose id the setting "selected_crew_type" holds, among the ones the backend
     * serves (loaded once). Null when none matches or they cannot be loaded.
     */
    public CrewType getSelectedCrewType() {
        // Read before the load. A null id matches no crew type, so the result is null.
        String selectedId = TaxophoneApplication.preferences().getString("selected_crew_type", null);
        try {
            if (crewTypes == null) {
                Response<JsonObject> response = ZenreNixApi.getInstance().getCrewTypes();
                crewTypes = new Gson().fromJson(ZenreNixApi.data(response), CrewType[].class);
            }
        } catch (IOException e) {
            ErrorLogger.getInstance().logException(e);
            return null;
        }
        // A linear scan: if ids repeat, the first crew type with that id wins.
        for (CrewType crewType : crewTypes) {
            if (crewType.getId().equals(selectedId)) {
                return crewType;
            }
        }
        return null;
    }
}
