/*
 * Keeps measurement archives as an ordered list of timestamped records, each mapping measure type
 * ids to values. toString serialises the list into a JSON-style text, numbering records in list
 * order.
 */
package calnera;

import java.util.HashMap;
import java.util.LinkedList;

// архив измерений - список записей, каждая запись - набор измерений с меткой времени
public class MeasureArchive extends LinkedList<MeasureArchive.Record> {
    // запись в архиве, пары идентификатор типа и значение
    public static class Record {
        private long timestamp; // метка времени записи
        private HashMap<Integer/*l_m_type_id*/, Object> measures; // пары значений

        public Record(long l_timestamp) {
            measures = new HashMap<>();
            timestamp = l_timestamp;
        }

        /**
         * A second add with the same type id replaces the earlier value.
         */
        public void add(int l_measure_type_id, Object l_value) {
            measures.put(l_measure_type_id, l_value);
        }

        public long get_timestamp() {
            return timestamp;
        }

        /**
         * Returns the live map, so changes made by a caller show up in the record.
         */
        public HashMap<Integer, Object> get_measures() {
            return measures;
        }
    }

    @Override
    public java.lang.String toString() {
        StringBuilder result = new StringBuilder("[");
        // Records are numbered from 1 by the pre-increment, and a comma goes before every record
        // but the first.
        int id = 0;
        for (Record record : this) {
            if (0 != id)
                result.append(",");
            result.append("{\"ID\":").
                    append(++id).
                    append(",\"VALUE\":").
                    append(record.get_timestamp()).
                    append(",\"ITEMS\":[");
            // Items follow the HashMap's key order, each value is quoted, and a null value prints
            // as an empty string.
            for (Integer measure_type_id : record.get_measures().keySet()) {
                Object measure = record.get_measures().get(measure_type_id);
                result.append("{\"ID\":").
                        append(measure_type_id).
                        append(",\"VALUE\":\"").
                        append(null == measure ? "" : measure.toString()).
                        append("\"},");
            }
            // убираем последнюю запятую, если элементы были
            if (',' == result.charAt(result.length() - 1))
                result.deleteCharAt(result.length() - 1);
            // A record with no items keeps its '[' as the last character, so nothing is trimmed;
            // e.g. timestamp 5 with item 7→1.5 gives
            // {"ID":1,"VALUE":5,"ITEMS":[{"ID":7,"VALUE":"1.5"}]}.
            result.append("]}");
        }
        return result.append("]").toString();
    }

}
