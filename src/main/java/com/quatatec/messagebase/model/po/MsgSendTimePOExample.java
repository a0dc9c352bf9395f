/*
 * Carries one Criteria that exists from construction. createCriteria returns that same object on
 * every call, so repeated calls add to the conditions rather than replacing them.
 */
package com.quatatec.messagebase.model.po;

import lombok.Getter;

/**
 * The conditions of a msg_send_time query, as MsgSendTimePOMapper.selectByExample reads them.
 */
@Getter
public class MsgSendTimePOExample {
    private final Criteria criteria = new Criteria();

    public Criteria createCriteria() {
        return criteria;
    }

    @Getter
    public static class Criteria {
        private Long sysBrandId;
        private Boolean valid;

        /**
         * Setting the same field again overwrites its earlier value. Passing null removes the
         * condition from the query.
         */
        public Criteria andSysBrandIdEqualTo(Long value) {
            sysBrandId = value;
            return this;
        }

        public Criteria andValidEqualTo(Boolean value) {
            valid = value;
            return this;
        }
    }
}
