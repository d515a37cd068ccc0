/*
 * Condition record pairing a field, a sign and a value, with an optional current-user field and a
 * name. Saving reuses the local key of a stored state with the same id.
 */
package ru.gs.geotasks.tables;

import com.orm.SugarRecord;

import java.util.List;

public class JState extends SugarRecord<JState> {


        public long id;                    // id записи
        public String field;                // поле для которого будет использоваться условие
        public String value;               // значение поля
        public String sign;               // условный знак (например, > <..)
        public String currentUserField;
        public String name;


        @Override
        public void save(){
            if (getDbId() == null) {
                // Parameterized match on id, ordered by DB_ID with a limit of 1, so at most one
                // stored row lends its key.
                List<JState> states = (List<JState>) find(JState.class, "id = ?", new String[]{String.valueOf(id)}, null, "DB_ID", "1");
                for (JState state : states) {
                    setDbId(state.getDbId());
                }
            }
            super.save();
        }

        public static void saveList(List<JState> states){
            for (JState state : states){
                state.save();
            }
        }
}
