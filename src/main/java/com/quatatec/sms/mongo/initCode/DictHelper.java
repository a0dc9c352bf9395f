package com.quatatec.sms.mongo.initCode;

import com.quatatec.messagebase.model.po.SysCodeValuePO;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * Reads dictionary entries (SysCodeValuePO documents) from MongoDB for static callers.
 */
@Component
public class DictHelper {

    /**
     * Static so getDict can be called without injection. It is null, and getDict throws, until
     * Spring creates this bean.
     */
    private static MongoTemplate mongoTemplate;

    public DictHelper(MongoTemplate mongoTemplate) {
        DictHelper.mongoTemplate = mongoTemplate;
    }

    /**
     * The entry itemCode of the dictionary typeCode, or null when there is none.
     */
    public static SysCodeValuePO getDict(String typeCode, String itemCode) {
        // With several matches, findOne returns just one of them.
        Query query = Query.query(Criteria.where("typeCode").is(typeCode).and("itemCode").is(itemCode));
        return mongoTemplate.findOne(query, SysCodeValuePO.class);
    }
}
