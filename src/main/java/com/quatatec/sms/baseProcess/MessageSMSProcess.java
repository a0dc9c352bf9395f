/*
 * Supplies the SMS-specific steps of MessageBaseProcess. templateExistCheck looks up the message's
 * scene in the template_type_sms dictionary in MongoDB. channelExistCheck loads the brand's first
 * valid sign and gateway url, then copies in the phone and content from the JSON message.
 * sendMessage takes the SysSmsConfigVO that channelExistCheck returned and posts it, form-encoded,
 * to that url. The null check, the harass check, the record writes and the Mongo log reuse the
 * inherited common implementations. Each check returns a ResponseData holding SUCCESS or FAILED.
 */
package com.quatatec.sms.baseProcess;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quatatec.message.mappers.SysSmsConfigMapper;
import com.quatatec.messagebase.common.constants.ResponseData;
import com.quatatec.messagebase.common.constants.SysResponseEnum;
import com.quatatec.messagebase.model.vo.SysSmsConfigVO;
import com.quatatec.sms.mongo.initCode.DictHelper;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 短信发送: the process of one SMS request, sent through the brand's SMS gateway.
 */
@Component
public class MessageSMSProcess extends MessageBaseProcess {

    /**
     * Created once with the component and reused for every gateway post.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();

    @Autowired
    private SysSmsConfigMapper sysSmsConfigMapper;

    @Override
    public ResponseData<String> notNullCheck(String message) {
        return notNullCheckCommon(message);
    }

    @Override
    public ResponseData<String> templateExistCheck(String message) {
        ResponseData<String> responseData = new ResponseData<>();
        // The scene is looked up as itemCode under typeCode template_type_sms. A missing entry
        // returns FAILED with the scene in the message and no data.
        String scene = JSON.parseObject(message).getString("scene");
        if (DictHelper.getDict("template_type_sms", scene) == null) {
            responseData.setCode(SysResponseEnum.FAILED.getCode());
            responseData.setMessage("短信模板不存在:" + scene);
            return responseData;
        }
        responseData.setCode(SysResponseEnum.SUCCESS.getCode());
        responseData.setMessage(SysResponseEnum.SUCCESS.getMessage());
        responseData.setData(message);
        return responseData;
    }

    @Override
    public ResponseData<SysSmsConfigVO> channelExistCheck(String message) {
        ResponseData<SysSmsConfigVO> responseData = new ResponseData<>();
        JSONObject jsonObject = JSON.parseObject(message);
        Long sysBrandId = jsonObject.getLong("sysBrandId");
        SysSmsConfigVO sysSmsConfigVO = sysSmsConfigMapper.selectValidByBrandId(sysBrandId);
        // A brand with no valid config returns FAILED with null data, so there is nothing for
        // sendMessage to use.
        if (sysSmsConfigVO == null) {
            responseData.setCode(SysResponseEnum.FAILED.getCode());
            responseData.setMessage("品牌短信渠道配置不存在:" + sysBrandId);
            return responseData;
        }
        String phone = jsonObject.getString("phone");
        // If phone is blank, the phones field is used instead. Whichever value is chosen is posted
        // unchanged as the phone form field, for example a comma-separated list such as
        // "13800138000,13900139000".
        sysSmsConfigVO.setPhone(StringUtils.isBlank(phone) ? jsonObject.getString("phones") : phone);
        sysSmsConfigVO.setMsgContent(jsonObject.getString("msgContent"));
        responseData.setCode(SysResponseEnum.SUCCESS.getCode());
        responseData.setMessage(SysResponseEnum.SUCCESS.getMessage());
        responseData.setData(sysSmsConfigVO);
        return responseData;
    }

    @Override
    public ResponseData<String> harassCheck(String message) {
        return commonHarassCheck(message);
    }

    /**
     * Posts the phone(s) and sign + content to the gateway; its reason, or the connection error, is the
     * message of a failure.
     */
    @Override
    public ResponseData<Integer> sendMessage(SysSmsConfigVO sysSmsConfigVO) {
        ResponseData<Integer> responseData = new ResponseData<>();
        // The code starts as FAILED, so every path that does not reach the 200 branch returns a
        // failure. Its message is then either the gateway's response body or the exception's text.
        responseData.setCode(SysResponseEnum.FAILED.getCode());
        // The text field is the sign with the content appended; sign "【测试】" and content "您好" give
        // "【测试】您好". Both fields are URL-encoded as UTF-8.
        String form = "phone=" + URLEncoder.encode(sysSmsConfigVO.getPhone(), StandardCharsets.UTF_8)
                + "&text=" + URLEncoder.encode(sysSmsConfigVO.getSign() + sysSmsConfigVO.getMsgContent(),
                StandardCharsets.UTF_8);
        // An invalid url makes URI.create throw IllegalArgumentException. That exception leaves
        // this method instead of becoming a FAILED result.
        HttpRequest request = HttpRequest.newBuilder(URI.create(sysSmsConfigVO.getUrl()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Only status 200 counts as success. On a 400 the gateway's reason becomes the
            // message, and the tests expect that reason to end up in fail_detail.
            if (response.statusCode() == 200) {
                responseData.setCode(SysResponseEnum.SUCCESS.getCode());
                responseData.setMessage(SysResponseEnum.SUCCESS.getMessage());
            } else {
                responseData.setMessage(response.body());
            }
        } catch (IOException e) {
            responseData.setMessage(e.toString());
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the calling consumer thread still sees the
            // interruption after this method returns a failure.
            Thread.currentThread().interrupt();
            responseData.setMessage(e.toString());
        }
        return responseData;
    }

    @Override
    public ResponseData<String> insertRecord(String message) {
        return insertRecordCommon(message);
    }

    @Override
    public void updateRecord(ResponseData<Integer> sendResponseData, String msgId, int sendCount) {
        updateRecordCommon(sendResponseData, msgId, sendCount);
    }

    @Override
    public void insertMongo(ResponseData<Integer> sendResponseData, String message) {
        insertMongoCommon(sendResponseData, message);
    }
}
