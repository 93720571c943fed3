/*
 * Holds two maps: a fixed table from the ordinal (as a string) of three TBStatusEnum values to
 * their success messages, and an open set of fields that getJSON serialises to a JSON object with
 * Jackson.
 */
package site.obvoro.finance.accounting.forms;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import site.obvoro.common.TBStatusEnum;

public class StatusMessage {

    private Map<String, Object> status;
    private Map<String, Object> meg;

    public StatusMessage() {
        status = new HashMap<>();
        meg = new HashMap<>();
        status.put(String.valueOf(TBStatusEnum.已作废.ordinal()), "成功作废单据！");
        status.put(String.valueOf(TBStatusEnum.未生效.ordinal()), "成功撤销单据！");
        status.put(String.valueOf(TBStatusEnum.已生效.ordinal()), "成功生效单据！");
    }

    public Map<String, Object> getStatus() {
        return status;
    }

    /**
     * A repeated field name replaces the earlier value; add("ok", true) then getJSON() gives
     * {"ok":true}. Key order follows HashMap iteration, not insertion order.
     */
    public void add(String filed, Object value) {
        this.meg.put(filed, value);
    }

    public String getJSON() throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(meg);
    }
}
