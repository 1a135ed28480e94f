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

import ru.solnetra.net.packet.ConditionalFilterRequest;
import ru.solnetra.net.packet.CommandRequest;
import ru.solnetra.net.packet.CommandRequestAlt;
import ru.solnetra.net.packet.GroupedMapRequest;
import ru.solnetra.net.packet.HeaderOnlyRequest;
import ru.solnetra.net.packet.HeaderQuery;
import ru.solnetra.net.packet.HeaderQueryAlt;
import ru.solnetra.net.packet.IndexedFilterRequest;
import ru.solnetra.net.packet.IndexedFilterRequestAlt;
import ru.solnetra.net.packet.IntFieldRequest;
import ru.solnetra.net.packet.ListFilterRequest;
import ru.solnetra.net.packet.ListRequest;
import ru.solnetra.net.packet.ListRequestAlt;
import ru.solnetra.net.packet.MapListAltRequest;
import ru.solnetra.net.packet.MapListFlagRequest;
import ru.solnetra.net.packet.MapListRequest;
import ru.solnetra.net.packet.OptionalRecordRequest;
import ru.solnetra.net.packet.OptionalValueRequest;
import ru.solnetra.net.packet.PlainRequest;
import ru.solnetra.net.packet.RecordDelete;
import ru.solnetra.net.packet.RecordMapAltRequest;
import ru.solnetra.net.packet.RecordMapRequest;
import ru.solnetra.net.packet.RecordUpdate;
import ru.solnetra.net.packet.SimpleRecordWrite;
import ru.solnetra.net.packet.SingleStringRequest;
import ru.solnetra.net.packet.StringListFilterRequest;
import ru.solnetra.net.packet.StringMapListRequest;
import ru.solnetra.net.packet.TextRequest;
import ru.solnetra.net.packet.TextRequestAlt;
import ru.solnetra.net.packet.UnknownMessage;
import ru.solnetra.format.LookaheadReader;

public class MessageParser {
    private static Logger logger = LoggerFactory.getLogger(MessageParser.class);

    private LookaheadReader tokenizer;

    public MessageParser(InputStream in) {
        try {
            this.tokenizer = new LookaheadReader(new InputStreamReader(in, "windows-1251"), 1);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public MessageParser(String str) {
        this.tokenizer = new LookaheadReader(str, 1);
    }

    public ProtocolMessage parse() throws IOException, MessageParseException {
        // message starts with FS delimiter
        expectCode(28);
        int function = readInt();
        switch (function) {
            case 1:
                return parseValue();
            case 2:
                return parseTimedMap();
            case 3:
                return parseKeyedMap();
            case 4:
                return parsePing();
            case 5:
                return parseTimedMapAlt();
            case 100:
                return parseStringArray();
            case 101:
                return parseOptionalValue();
            case 102:
                return parseSingleString();
            case 103:
                return parseCloseTable();
            case 104:
                return parseHistoryRequest(true);
            case 105:
                return parseHistory();
            case 106:
                return parseLogout();
            case 120:
                return parseHistoryRequest(false);
            case 121:
                return parseIdListRequest();
            case 122:
                return parseAddFilter();
            case 123:
                return parseCodedReply();
            case 124:
                return parseStatusReply();
            case 125:
                return parseStatusReply();
            case 130:
                return parseFilterUpdate();
            case 200:
                return parseStringArrayAlt();
            case 201:
                return parseRecordList();
            case 202:
                return parseNestedMap();
            case 203:
                return parseNamedReply();
            case 205:
                return parseListMessage();
            case 206:
                return parseNamedReplyAlt();
            case 220:
                return parseTableRequest(false);
            case 221:
                return parseIdListAltRequest();
            case 222:
                return parseUpdateFilter();
            case 230:
                return parseFieldGroupMessage();
            case 500:
                return parseHeaderReply();
            case 2000:
                return parseErrorMessage();

        }
        logger.warn("unknown message code: "+function);
        skipMessage();
        return new UnknownMessage();
    }

    private StringMapListRequest parseFieldGroupMessage() throws MessageParseException, IOException {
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
        return new StringMapListRequest(tableName,requestId,recordList);
    }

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

    private MapListFlagRequest parseTableRequest(boolean filterMode) throws MessageParseException, IOException {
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
        return new MapListFlagRequest(tableName,requestId,recordList,filterMode);
    }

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

    private IndexedFilterRequest parseAddFilter() throws MessageParseException, IOException {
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
        return new IndexedFilterRequest(tableName,filterId,requestId,logicOperation,cond);
    }

    private IndexedFilterRequestAlt parseUpdateFilter() throws MessageParseException, IOException {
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
        return new IndexedFilterRequestAlt(tableName,filterId,requestId,logicOperation,cond);
    }

    private IntFieldRequest parseCodedReply() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        expectCode(31);  // US
        int filterId=readInt();
        expectCode(28);
        return new IntFieldRequest(tableName,filterId);
    }

    private ListRequest parseIdListRequest() throws MessageParseException, IOException {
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
        return new ListRequest(tableName,idList);
    }

    private ListRequestAlt parseIdListAltRequest() throws MessageParseException, IOException {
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
        return new ListRequestAlt(tableName,idList);
    }

    private HeaderQuery parseCloseTable() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        expectCode(28);
        return new HeaderQuery(tableName);
    }

    private TextRequest parseLogout() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        expectCode(28);
        return new TextRequest(tableName);
    }

    private RecordMapRequest parseTimedMap() throws MessageParseException, IOException {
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
        return new RecordMapRequest(tableName,recId,map);
    }

    private RecordMapAltRequest parseTimedMapAlt() throws MessageParseException, IOException {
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
        return new RecordMapAltRequest(tableName,recId,map);
    }

    private RecordUpdate parseKeyedMap() throws MessageParseException, IOException {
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

    private RecordDelete parseValue() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        expectCode(31);  // US
        Long recId=readLong();
        expectCode(28);
        return new RecordDelete(tableName,recId);
    }

    private HeaderOnlyRequest parsePing() throws MessageParseException, IOException {
        expectCode(29);  // GS
        String tableName=readString();
        expectCode(28);
        return new HeaderOnlyRequest(tableName);
    }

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

    private SimpleRecordWrite parseHeaderReply() throws MessageParseException, IOException {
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
        return new SimpleRecordWrite(sender,path,number,cryptFlag,embeddedMessage);
    }

    private void skipMessage() throws IOException {
        while(tokenizer.peek(1)!=28 && tokenizer.peek(1)!=-1) {
            tokenizer.advance();
        }
        if(tokenizer.peek(1)==28) tokenizer.advance();
    }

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

    private StringListFilterRequest parseFilterUpdate() throws MessageParseException, IOException {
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
        return new StringListFilterRequest(tableName,requestId,fields,filter);
    }

    private void expectOperation(char op) throws MessageParseException {
        if(op=='=' || op=='!' || op=='<' || op=='>' || op=='[' || op==']') { return; }
        throw new MessageParseException("unknown operation: "+op);
    }

    private CommandRequest parseStringArray() throws MessageParseException, IOException {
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

    private CommandRequestAlt parseStringArrayAlt() throws MessageParseException, IOException {
        expectCode(29);  // GS
        int command=readInt();
        List<String> args=new ArrayList<String>();
        while(tokenizer.peek(1)==31) {  // US
            tokenizer.advance();
            args.add(readString());
        }
        expectCode(28);
        return new CommandRequestAlt(command,args.toArray(new String[args.size()]));
    }

    private HeaderQueryAlt parseNamedReply() throws IOException, MessageParseException {
        expectCode(29);  // GS
        String tableName=readString();
        expectCode(28);
        return new HeaderQueryAlt(tableName);
    }

    private TextRequestAlt parseNamedReplyAlt() throws IOException, MessageParseException {
        expectCode(29);  // gs
        String tableName=readString();
        expectCode(28);
        return new TextRequestAlt(tableName);
    }

    private SingleStringRequest parseErrorMessage() throws MessageParseException, IOException {
        expectCode(29);
        String description=readString();
        expectCode(28);
        return new SingleStringRequest(description);
    }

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
            if(!first || !negative) {
                n=n*10+(ch-'0');
            }
            tokenizer.advance();
            first=false;
        }
        if(first) throw new MessageParseException("expected: DIGIT, found: "+tokenizer.peek(1));
        return (negative ? -n : n);
    }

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
