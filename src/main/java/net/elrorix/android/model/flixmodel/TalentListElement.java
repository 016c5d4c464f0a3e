/*
 * Credit record whose constructor maps a role string onto ARTIST_TYPE and keeps name and character
 * name as given.
 */
package net.elrorix.android.model.flixmodel;

import com.google.gson.annotations.SerializedName;

public final class TalentListElement extends ElrorixData {

    public static enum ARTIST_TYPE {
        DIRECTOR, WRITER, ACTOR, UNKOWN;

        /**
         * Upper-cases the input before comparing, so "director" or "Director" gives DIRECTOR; any
         * role outside the three names, such as "producer", gives UNKOWN.
         */
        protected static ARTIST_TYPE match(String type) {
            return DIRECTOR.name().equals(type.toUpperCase()) ? DIRECTOR : WRITER.name().equals(type.toUpperCase()) ? WRITER : ACTOR.name().equals(
                    type.toUpperCase()) ? ACTOR : UNKOWN;
        }
    }

    @SerializedName("name")
    private final String name;

    @SerializedName("role")
    private final ARTIST_TYPE role;

    @SerializedName("character_name")
    private final String character_name;

    public TalentListElement(String name, String role, String character_name) {
        this.name = name;
        // Stored as the enum only, so the original role text is not kept.
        this.role = ARTIST_TYPE.match(role);
        this.character_name = character_name;
    }

    public ARTIST_TYPE getType() {
        return role;
    }

    public String getCharacter_name() {
        return character_name;
    }

    public String getName() {
        return name;
    }

}
