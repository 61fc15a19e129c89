package joa.zipper.editor.db;

/**
 * 히스토리 정보를 담은 클래스
 */
public class HistoryRecord {
    /** 초기 charset */
    private String charset;

    /**
     * @return 초기 charset
     */
    public String getCharset() {
        return charset;
    }

    /**
     * @param charset 초기 charset
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setId(int id) {
    }

    public void setLastUpdateTime(long lastUpdateTime) {

    }

    public void setFile(String file) {
    }

    public void setJson(String json) {

    }

}
