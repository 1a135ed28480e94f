package ru.solnetra.asynchio;

public interface FrameSplitter {

	/**
	 * просмотрев область в буфере
	 *
	 * @param blockStart - индекс начального (включительно) байта в буфере для просмотра
	 * @param blockEnd - индекс конечного (не включительно) байта в буфере для просмотра
	 * @param isCompleteFrame - является ли этот блок данных гарантированно началом фрейма сообщения
	 * @return индекс, гарантированно следующий за окончанием фрейма сообщения, или -1
	 */
	public int scan(byte[] buf, int blockStart, int blockEnd, boolean isCompleteFrame);


    /**
     * рапорт о количестве байт, полученных без завершённого сообщения
     */
	public void reportSkipped(int skippedCount);

}
