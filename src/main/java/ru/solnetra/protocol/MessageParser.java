/*
 * Decodes one separator-framed message per parse call, from a windows-1251 character stream or a
 * string, into a typed ProtocolMessage. parse requires the FS code (28), reads a numeric function
 * code and dispatches to a per-function reader. That reader consumes the GS (29), RS (30) and US
 * (31) separated fields up to and including the closing FS. Optional and repeated parts are
 * recognised by peeking one character ahead at the next separator. The shared readString, readInt
 * and readLong stop in front of any separator or end of input without consuming it. The tokenizer
 * is the only state, so successive parse calls continue where the previous message ended.
 */
package ru.solnetra.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.solnetra.net.packet.AddFilterReply;
import ru.solnetra.net.packet.AddFilterRequest;
import ru.solnetra.net.packet.AddressedMessage;
import ru.solnetra.net.packet.CommandRequest;
import ru.solnetra.net.packet.ConditionalFilterRequest;
import ru.solnetra.net.packet.DataReply;
import ru.solnetra.net.packet.DeleteFilterRequest;
import ru.solnetra.net.packet.FilterViewReply;
import ru.solnetra.net.packet.FilterViewRequest;
import ru.solnetra.net.packet.GroupedMapRequest;
import ru.solnetra.net.packet.ListFilterRequest;
import ru.solnetra.net.packet.MapListAltRequest;
import ru.solnetra.net.packet.MapListRequest;
import ru.solnetra.net.packet.OptionalRecordRequest;
import ru.solnetra.net.packet.OptionalValueRequest;
import ru.solnetra.net.packet.PlainRequest;
import ru.solnetra.net.packet.RecordDelete;
import ru.solnetra.net.packet.RecordInsert;
import ru.solnetra.net.packet.RecordPartInsert;
import ru.solnetra.net.packet.RecordUpdate;
import ru.solnetra.net.packet.SingleStringRequest;
import ru.solnetra.net.packet.SliceReply;
import ru.solnetra.net.packet.SliceRequest;
import ru.solnetra.net.packet.StatusMessage;
import ru.solnetra.net.packet.SubscribeReply;
import ru.solnetra.net.packet.SubscribeRequest;
import ru.solnetra.net.packet.TableClear;
import ru.solnetra.net.packet.UnknownMessage;
import ru.solnetra.net.packet.UnsubscribeReply;
import ru.solnetra.net.packet.UnsubscribeRequest;
import ru.solnetra.format.LookaheadReader;

public class MessageParser {
    private static Logger logger = LoggerFactory.getLogger(MessageParser.class);

    /**
     * Single lookahead reader shared by all methods; its position is the parse state, and peek(1)
     * returning -1 is treated as end of input throughout.
     */
    private LookaheadReader tokenizer;

    public MessageParser(InputStream in) {
        try {
            // Bytes are decoded as windows-1251, the same charset ProtocolMessage.toString uses to
            // render the bytes it produces.
            this.tokenizer = new LookaheadReader(new InputStreamReader(in, "windows-1251"), 1);
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset name surfaces as an unchecked exception instead of a checked
            // one.
            throw new RuntimeException(e);
        }
    }

    public MessageParser(String str) {
        // Parses from an in-memory string with the same one-character lookahead, so no charset
        // decoding happens.
        this.tokenizer = new LookaheadReader(str, 1);
    }

    /**
     * Returns exactly one message per call. The leading FS is consumed here and the chosen reader
     * consumes the trailing one, so every message must be framed by its own opening and closing
     * FS.
     */
    public ProtocolMessage parse() throws IOException, MessageParseException {
        // message starts with FS delimiter
        expectCode(28);
        // The function code runs up to the GS that opens the body; a non-numeric or empty code
        // throws MessageParseException.
        int function = readInt();
        switch (function) {
            case 1:
                return parseRecordDelete();
            case 2:
                return parseRecordInsert();
            case 3:
                return parseRecordUpdate();
            case 4:
                return parseTableClear();
            case 5:
                return parseRecordPartInsert();
            case 100:
                return parseCommand();
            case 101:
                return parseOptionalValue();
            case 102:
                return parseSingleString();
            case 103:
                return parseUnsubscribe();
            // Codes 104 and 120 share one reader. 104 passes true: no request id, and every
            // condition uses '='. 120 passes false: a request id is required, and the sign is
            // taken from each value.
            case 104:
                return parseHistoryRequest(true);
            case 105:
                return parseHistory();
            case 106:
                return parseSubscribe();
            case 120:
                return parseHistoryRequest(false);
            case 121:
                return parseFilterView();
            case 122:
                return parseAddFilter();
            case 123:
                return parseDeleteFilter();
            // Codes 124 and 125 are decoded identically and yield the same OptionalValueRequest
            // type.
            case 124:
                return parseStatusReply();
            case 125:
                return parseStatusReply();
            case 130:
                return parseSliceRequest();
            case 200:
                return parseStatusMessage();
            case 201:
                return parseRecordList();
            case 202:
                return parseNestedMap();
            case 203:
                return parseUnsubscribeReply();
            case 205:
                return parseListMessage();
            case 206:
                return parseSubscribeReply();
            case 220:
                return parseDataReply(false);
            case 221:
                return parseFilterViewReply();
            case 222:
                return parseAddFilterReply();
            case 230:
                return parseSliceReply();
            case 500:
                return parseAddressedMessage();
            case 2000:
                return parseErrorMessage();

        }
        // An unknown code is logged and its body discarded through the next FS, so the stream
        // stays aligned for the following parse call.
        logger.warn("unknown message code: "+function);
        skipMessage();
        return new UnknownMessage();
    }

    /**
     * Layout: GS table, US request id, then zero or more records, closed by FS. Each record is a
     * GS followed by RS fieldId US value pairs. A record with no pairs becomes an empty map, and a
     * repeated field id within one record keeps the last value.
     */
    private SliceReply parseSliceReply() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        expectCode(31);  // US
        String requestId=readString();
        List<Map<Integer,String>> recordList=new ArrayList<Map<Integer,String>>();
        // Each GS begins a new record; the loop ends at the first character that is not GS, which
        // must then be the closing FS.
        while(tokenizer.peek(1)==29) {  // GS
            tokenizer.advance();
            Map<Integer,String> map=new HashMap<Integer,String>();
            while(tokenizer.peek(1)==30) {  // RS
                tokenizer.advance();
                int fieldId=readInt();
                expectCode(31);  // US
                String value=readString();
                map.put(fieldId,value);
            }
            recordList.add(map);
        }
        expectCode(28);
        return new SliceReply(tableName,requestId,recordList);
    }

    /**
     * Same record layout as the slice reply, but without the US request id after the table name.
     */
    private MapListAltRequest parseListMessage() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        List<Map<Integer,String>> recordList=new ArrayList<Map<Integer,String>>();
        while(tokenizer.peek(1)==29) {  // GS
            tokenizer.advance();
            Map<Integer,String> map=new HashMap<Integer,String>();
            while(tokenizer.peek(1)==30) {  // RS
                tokenizer.advance();
                int fieldId=readInt();
                expectCode(31);  // US
                String value=readString();
                map.put(fieldId,value);
            }
            recordList.add(map);
        }
        expectCode(28);
        return new MapListAltRequest(tableName,recordList);
    }

    /**
     * Identical layout to parseListMessage; only the resulting message type differs.
     */
    private MapListRequest parseRecordList() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        List<Map<Integer,String>> recordList=new ArrayList<Map<Integer,String>>();
        while(tokenizer.peek(1)==29) {  // GS
            tokenizer.advance();
            Map<Integer,String> map=new HashMap<Integer,String>();
            while(tokenizer.peek(1)==30) {  // RS
                tokenizer.advance();
                int fieldId=readInt();
                expectCode(31);  // US
                String value=readString();
                map.put(fieldId,value);
            }
            recordList.add(map);
        }
        expectCode(28);
        return new MapListRequest(tableName,recordList);
    }

    /**
     * Same layout as parseSliceReply. filterMode is not read from the stream but copied into the
     * reply, and parse passes false for code 220.
     */
    private DataReply parseDataReply(boolean filterMode) throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        expectCode(31);  // US
        String requestId=readString();
        List<Map<Integer,String>> recordList=new ArrayList<Map<Integer,String>>();
        while(tokenizer.peek(1)==29) {  // GS
            tokenizer.advance();
            Map<Integer,String> map=new HashMap<Integer,String>();
            while(tokenizer.peek(1)==30) {  // RS
                tokenizer.advance();
                int fieldId=readInt();
                expectCode(31);  // US
                String value=readString();
                map.put(fieldId,value);
            }
            recordList.add(map);
        }
        expectCode(28);
        return new DataReply(tableName,requestId,recordList,filterMode);
    }

    /**
     * Layout: GS command, optional US table, RS error code, FS. Without the US part the table name
     * stays null, so the body "x<RS>3" gives command "x", table null, code 3.
     */
    private OptionalValueRequest parseStatusReply() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String command=readString();
        String tableName=null;
        if(tokenizer.peek(1)==31) {  // US
            expectCode(31);
            tableName=readString();
        }
        expectCode(30);  // RS
        int errorCode=readInt();

        expectCode(28);
        return new OptionalValueRequest(command,tableName,errorCode);
    }

    private PlainRequest parseSingleString() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        expectCode(28);
        return new PlainRequest(tableName);
    }

    /**
     * Each GS opens a record whose id is read first, followed by RS fieldId US value pairs.
     * Records are keyed by that id, so a repeated id replaces the earlier record's fields.
     */
    private GroupedMapRequest parseNestedMap() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        Map<Integer,Map<Integer,String>> map=new HashMap<Integer,Map<Integer,String>>();
        while(tokenizer.peek(1)==29) {  // GS
            tokenizer.advance();
            int recId=readInt();
            Map<Integer,String> nestedMap=new HashMap<Integer,String>();
            while(tokenizer.peek(1)==30) {  // RS
                tokenizer.advance();
                int fieldId=readInt();
                expectCode(31);  // US
                String value=readString();
                nestedMap.put(fieldId,value);
            }
            map.put(recId,nestedMap);
        }
        expectCode(28);
        return new GroupedMapRequest(tableName,map);
    }

    /**
     * Layout: GS table, US filterId, US requestId, US logic operation (AND or OR, any case), then
     * GS, a single sign character, RS fieldId, US value, FS. Exactly one condition is read.
     */
    private AddFilterRequest parseAddFilter() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        expectCode(31);  // US
        int filterId=readInt();
        expectCode(31);  // US
        int requestId=readInt();
        expectCode(31);  // US
        String logicOperation=readString();
        if(!logicOperation.equalsIgnoreCase("AND") && !logicOperation.equalsIgnoreCase("OR")) {
            throw new MessageParseException("unknown operator in add update filter: "+logicOperation);
        }
        expectCode(29);  // GS
        // End of input is rejected here because the next character is taken as the sign without
        // any separator check.
        checkNotEof();
        FieldCondition cond=new FieldCondition();
        // For example, the tail "<GS>><RS>7<US>10<FS>" yields sign '>', field 7, value "10". The
        // sign is checked against the allowed set only after RS has been consumed.
        cond.operationSign=(char)tokenizer.peek(1);
        tokenizer.advance();
        expectCode(30);  // RS
        expectOperation(cond.operationSign);
        cond.fieldId=readInt();
        expectCode(31);  // US
        cond.operationValue=readString();
        expectCode(28);
        return new AddFilterRequest(tableName,filterId,requestId,logicOperation,cond);
    }

    /**
     * Mirror of parseAddFilter with the same layout and checks, producing the reply type instead
     * of the request.
     */
    private AddFilterReply parseAddFilterReply() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        expectCode(31);  // US
        int filterId=readInt();
        expectCode(31);  // US
        int requestId=readInt();
        expectCode(31);  // US
        String logicOperation=readString();
        if(!logicOperation.equalsIgnoreCase("AND") && !logicOperation.equalsIgnoreCase("OR")) {
            throw new MessageParseException("unknown operator in add update filter: "+logicOperation);
        }
        expectCode(29);  // GS
        checkNotEof();
        FieldCondition cond=new FieldCondition();
        cond.operationSign=(char)tokenizer.peek(1);
        tokenizer.advance();
        expectCode(30);  // RS
        expectOperation(cond.operationSign);
        cond.fieldId=readInt();
        expectCode(31);  // US
        cond.operationValue=readString();
        expectCode(28);
        return new AddFilterReply(tableName,filterId,requestId,logicOperation,cond);
    }

    /**
     * Layout: GS table, US filter id, FS.
     */
    private DeleteFilterRequest parseDeleteFilter() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        expectCode(31);  // US
        int filterId=readInt();
        expectCode(28);
        return new DeleteFilterRequest(tableName,filterId);
    }

    /**
     * Layout: GS table, then zero or more RS id entries, then FS. With no RS the id list is empty
     * rather than null.
     */
    private FilterViewRequest parseFilterView() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        List<Integer> idList=new ArrayList<Integer>();
        if(tokenizer.peek(1)==30) {
            while(tokenizer.peek(1)==30) {
                expectCode(30);  // RS
                idList.add(readInt());
            }
        }
        expectCode(28);
        return new FilterViewRequest(tableName,idList);
    }

    /**
     * Same layout as parseFilterView, producing the reply type.
     */
    private FilterViewReply parseFilterViewReply() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        List<Integer> idList=new ArrayList<Integer>();
        if(tokenizer.peek(1)==30) {
            while(tokenizer.peek(1)==30) {
                expectCode(30);  // RS
                idList.add(readInt());
            }
        }
        expectCode(28);
        return new FilterViewReply(tableName,idList);
    }

    private UnsubscribeRequest parseUnsubscribe() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        expectCode(28);
        return new UnsubscribeRequest(tableName);
    }

    private SubscribeRequest parseSubscribe() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        expectCode(28);
        return new SubscribeRequest(tableName);
    }

    /**
     * The record id is optional in two ways: with no US it is null, and a US directly followed by
     * RS or FS also leaves it null. Otherwise the characters after US must form a number. Field
     * pairs follow as RS fieldId US value, with later duplicates overwriting earlier ones.
     */
    private RecordInsert parseRecordInsert() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        Long recId=null;
        if(tokenizer.peek(1)==31) {  // US
            tokenizer.advance();
            if(tokenizer.peek(1)!=30 && tokenizer.peek(1)!=28) {  // RS, FS
                recId=readLong();
            }
        }
        Map<Integer,String> map=new HashMap<Integer,String>();
        while(tokenizer.peek(1)==30) {  // RS
            tokenizer.advance();
            int fieldId=readInt();
            expectCode(31);  // US
            String value=readString();
            map.put(fieldId,value);
        }
        expectCode(28);
        return new RecordInsert(tableName,recId,map);
    }

    /**
     * Same layout and optional record-id rules as parseRecordInsert, producing a RecordPartInsert.
     */
    private RecordPartInsert parseRecordPartInsert() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        Long recId=null;
        if(tokenizer.peek(1)==31) {  // US
            tokenizer.advance();
            if(tokenizer.peek(1)!=30 && tokenizer.peek(1)!=28) {  // RS, FS
                recId=readLong();
            }
        }
        Map<Integer,String> map=new HashMap<Integer,String>();
        while(tokenizer.peek(1)==30) {  // RS
            tokenizer.advance();
            int fieldId=readInt();
            expectCode(31);  // US
            String value=readString();
            map.put(fieldId,value);
        }
        expectCode(28);
        return new RecordPartInsert(tableName,recId,map);
    }

    /**
     * Unlike insert, the US and record id are mandatory here; a missing id throws from readLong.
     */
    private RecordUpdate parseRecordUpdate() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        expectCode(31);  // US
        Long recId=readLong();
        Map<Integer,String> map=new HashMap<Integer,String>();
        while(tokenizer.peek(1)==30) {  // RS
            tokenizer.advance();
            int fieldId=readInt();
            expectCode(31);  // US
            String value=readString();
            map.put(fieldId,value);
        }
        expectCode(28);
        return new RecordUpdate(tableName,recId,map);
    }

    /**
     * Layout: GS table, US record id (mandatory), FS.
     */
    private RecordDelete parseRecordDelete() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        expectCode(31);  // US
        Long recId=readLong();
        expectCode(28);
        return new RecordDelete(tableName,recId);
    }

    private TableClear parseTableClear() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        expectCode(28);
        return new TableClear(tableName);
    }

    /**
     * The id is optional, but once US is present digits must follow. "t<US><FS>" throws, unlike
     * the empty-id case that parseRecordInsert accepts.
     */
    private OptionalRecordRequest parseOptionalValue() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tblName=readString();
        Long recId=null;
        if(tokenizer.peek(1)==31) {  // US
            tokenizer.advance();
            recId=readLong();
        }
        expectCode(28);
        return new OptionalRecordRequest(tblName,recId);
    }

    /**
     * Layout for code 105: GS table, zero or more RS field ids, then an optional GS section of RS
     * fieldId US value conditions, then FS. Each condition gets sign '=' and must have a non-empty
     * value.
     */
    private ListFilterRequest parseHistory() throws MessageParseException, IOException {
        expectCode(29);
        String tblName=readString();
        List<Integer> fields=new ArrayList<Integer>();
        while(tokenizer.peek(1)==30) {  // RS
            tokenizer.advance();
            try {
                fields.add(readInt());
            } catch(NumberFormatException ex) {
                throw new MessageParseException("field id must be numeric");
            }
        }
        List<FieldCondition> filter=new ArrayList<FieldCondition>();
        if(tokenizer.peek(1)==29) {  // GS
            expectCode(29);
            while(tokenizer.peek(1)==30) {  // RS
                tokenizer.advance();
                FieldCondition cond=new FieldCondition();
                cond.fieldId=readInt();
                expectCode(31);
                cond.operationValue=readString();
                if(cond.operationValue.length()==0) {
                    throw new MessageParseException("operation is empty in history request");
                }
                cond.operationSign='=';
                filter.add(cond);
            }
        }
        expectCode(28);
        return new ListFilterRequest(tblName,fields,filter);
    }

    /**
     * Layout: GS sender, US path, US number, GS crypt flag, GS, then the embedded message as raw
     * text. The embedded part is read with readRemainder, so it may contain GS, RS and US but ends
     * at the first FS. It is kept as an unparsed string.
     */
    private AddressedMessage parseAddressedMessage() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String sender=readString();
        expectCode(31);  // US
        String path=readString();
        expectCode(31);  // US
        int number=readInt();
        expectCode(29);  // GS
        int cryptFlag=readInt();
        expectCode(29);  // GS
        String embeddedMessage=readRemainder();
        expectCode(28);
        return new AddressedMessage(sender,path,number,cryptFlag,embeddedMessage);
    }

    /**
     * Consumes up to and including the next FS; at end of input it stops without consuming
     * anything further.
     */
    private void skipMessage() throws IOException {
        while(tokenizer.peek(1)!=28 && tokenizer.peek(1)!=-1) {
            tokenizer.advance();
        }
        if(tokenizer.peek(1)==28) tokenizer.advance();
    }

    /**
     * Unlike readString, only FS or end of input stops reading, so the other three separators are
     * kept in the result.
     */
    private String readRemainder() throws IOException {
        StringBuffer buf=new StringBuffer();
        while(true) {
            int ch=tokenizer.peek(1);
            if(ch==28 || ch==-1) {
                break;
            }
            buf.append((char)ch);
            tokenizer.advance();
        }
        return buf.toString();
    }

    /**
     * Shared by codes 104 and 120. With includeFilterPattern false, a US request id follows the
     * table and each condition value starts with its sign, so "<RS>3<US>>10" becomes field 3, sign
     * '>', value "10". With true there is no request id, the value is kept whole and the sign is
     * '='. Field ids and the optional GS condition section follow the same layout as parseHistory.
     */
    private ConditionalFilterRequest parseHistoryRequest(boolean includeFilterPattern) throws MessageParseException, IOException {
        expectCode(29);
        String tblName=readString();
        String requestId=null;
        if(!includeFilterPattern) {
            expectCode(31);
            requestId=readString();
        }
        List<Integer> fields=new ArrayList<Integer>();
        while(tokenizer.peek(1)==30) {  // RS
            tokenizer.advance();
            try {
                fields.add(readInt());
            } catch(NumberFormatException ex) {
                throw new MessageParseException("field id must be numeric");
            }
        }
        List<FieldCondition> filter=new ArrayList<FieldCondition>();
        if(tokenizer.peek(1)==29) {  // GS
            expectCode(29);
            while(tokenizer.peek(1)==30) {  // RS
                tokenizer.advance();
                FieldCondition cond=new FieldCondition();
                cond.fieldId=readInt();
                expectCode(31);
                cond.operationValue=readString();
                // The empty check guarantees that charAt(0) below has a character to read. A value
                // made only of the sign, such as ">", passes and leaves an empty operand.
                if(cond.operationValue.length()==0) {
                    throw new MessageParseException("operation is empty in history request");
                }
                if(includeFilterPattern) {
                    cond.operationSign='=';
                } else {
                    cond.operationSign=cond.operationValue.charAt(0);
                    expectOperation(cond.operationSign);
                    cond.operationValue=cond.operationValue.substring(1);
                }
                filter.add(cond);
            }
        }
        expectCode(28);
        return new ConditionalFilterRequest(tblName,requestId,fields,filter,includeFilterPattern);
    }

    /**
     * Same layout and sign-prefixed conditions as parseHistoryRequest(false), except that the
     * result is a SliceRequest and the US request id is always expected.
     */
    private SliceRequest parseSliceRequest() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        expectCode(31);  // US
        String requestId=readString();
        List<Integer> fields=new ArrayList<Integer>();
        while(tokenizer.peek(1)==30) {  // RS
            tokenizer.advance();
            try {
                fields.add(readInt());
            } catch(NumberFormatException ex) {
                throw new MessageParseException("field id must be numeric");
            }
        }
        List<FieldCondition> filter=new ArrayList<FieldCondition>();
        if(tokenizer.peek(1)==29) {  // GS
            expectCode(29);
            while(tokenizer.peek(1)==30) {  // RS
                tokenizer.advance();
                FieldCondition cond=new FieldCondition();
                cond.fieldId=readInt();
                expectCode(31);
                cond.operationValue=readString();
                if(cond.operationValue.length()==0) {
                    throw new MessageParseException("operation is empty in history request");
                }
                cond.operationSign=cond.operationValue.charAt(0);
                expectOperation(cond.operationSign);
                cond.operationValue=cond.operationValue.substring(1);
                filter.add(cond);
            }
        }
        expectCode(28);
        return new SliceRequest(tableName,requestId,fields,filter);
    }

    /**
     * Accepts only the six signs = ! < > [ ]; any other character throws.
     */
    private void expectOperation(char op) throws MessageParseException {
        if(op=='=' || op=='!' || op=='<' || op=='>' || op=='[' || op==']') { return; }
        throw new MessageParseException("unknown operation: "+op);
    }

    /**
     * Layout: GS function number, zero or more US arguments, FS. Arguments may be empty, so
     * "7<US>a<US>" gives function 7 and arguments "a" and "".
     */
    private CommandRequest parseCommand() throws MessageParseException, IOException {
        expectCode(29);  // GS
        int function=readInt();
        List<String> args=new ArrayList<String>();
        while(tokenizer.peek(1)==31) {  // US
            tokenizer.advance();
            args.add(readString());
        }
        expectCode(28);
        return new CommandRequest(function,args.toArray(new String[args.size()]));
    }

    /**
     * Same layout as parseCommand: GS numeric command, zero or more US string arguments, FS.
     */
    private StatusMessage parseStatusMessage() throws MessageParseException, IOException {
        expectCode(29);  // GS
        int command=readInt();
        List<String> args=new ArrayList<String>();
        while(tokenizer.peek(1)==31) {  // US
            tokenizer.advance();
            args.add(readString());
        }
        expectCode(28);
        return new StatusMessage(command,args.toArray(new String[args.size()]));
    }

    private UnsubscribeReply parseUnsubscribeReply() throws IOException, MessageParseException {
        expectCode(29);  // GS
        String tableName=readString();
        expectCode(28);
        return new UnsubscribeReply(tableName);
    }

    private SubscribeReply parseSubscribeReply() throws IOException, MessageParseException {
        expectCode(29);  // gs
        String tableName=readString();
        expectCode(28);
        return new SubscribeReply(tableName);
    }

    private SingleStringRequest parseErrorMessage() throws MessageParseException, IOException {
        expectCode(29);
        String description=readString();
        expectCode(28);
        return new SingleStringRequest(description);
    }

    /**
     * Consumes the next character only when it matches. On a mismatch nothing is consumed and the
     * message reports both codes, with -1 meaning end of input.
     */
    private void expectCode(int expected) throws IOException, MessageParseException {
        int actual=tokenizer.peek(1);
        if(actual!=expected) {
            throw new MessageParseException("expected: "+expected+", found: "+actual);
        }
        tokenizer.advance();
    }

    private void checkNotEof() throws IOException, MessageParseException {
        if(tokenizer.peek(1)==-1) {
            throw new MessageParseException("unexpected EOF");
        }
    }

    /**
     * Collects characters up to the next separator (codes 28 to 31) or end of input and leaves
     * that stopper unconsumed; an immediate separator gives an empty string.
     */
    private String readString() throws IOException, MessageParseException {
        StringBuffer buf=new StringBuffer();
        while(true) {
            int ch=tokenizer.peek(1);
            if((ch>=28 && ch<=31) || ch==-1) {
                break;
            }
            buf.append((char)ch);
            tokenizer.advance();
        }
        return buf.toString();
    }

    /**
     * Reads an optional leading '-' followed by decimal digits, up to a separator or end of input.
     * Trace for "-12": '-' sets negative and adds nothing, '1' makes n 1, '2' makes n 12, and the
     * result is -12. No characters at all throws, a '-' after the first position fails the digit
     * check, and a lone "-" returns 0. Digits accumulate in int arithmetic with no range check, so
     * values beyond the int range wrap.
     */
    private int readInt() throws IOException, MessageParseException {
        int n=0;
        boolean first=true;
        boolean negative=false;
        while(true) {
            int ch=tokenizer.peek(1);
            if((ch>=28 && ch<=31) || ch==-1) {
                break;
            }
            if(first && ch=='-') {
                negative=true;
            } else {
                if(ch<'0' || ch>'9') throw new MessageParseException("expected: DIGIT, found: "+ch);
            }
            // Accumulation is skipped only for the leading minus sign.
            if(!first || !negative) {
                n=n*10+(ch-'0');
            }
            tokenizer.advance();
            first=false;
        }
        if(first) throw new MessageParseException("expected: DIGIT, found: "+tokenizer.peek(1));
        return (negative ? -n : n);
    }

    /**
     * Same algorithm as readInt with a long accumulator, so record ids may exceed the int range;
     * beyond the long range the value wraps likewise.
     */
    private long readLong() throws IOException, MessageParseException {
        long n=0;
        boolean first=true;
        boolean negative=false;
        while(true) {
            int ch=tokenizer.peek(1);
            if((ch>=28 && ch<=31) || ch==-1) {
                break;
            }
            if(first && ch=='-') {
                negative=true;
            } else if(ch<'0' || ch>'9') {
                throw new MessageParseException("expected: DIGIT, found: "+ch);
            }
            if(!first || !negative) {
                n=n*10+(ch-'0');
            }
            tokenizer.advance();
            first=false;
        }
        if(first) throw new MessageParseException("expected: DIGIT, found: "+tokenizer.peek(1));
        return (negative ? -n : n);
    }
}
