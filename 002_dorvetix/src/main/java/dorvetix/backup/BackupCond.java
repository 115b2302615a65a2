package dorvetix.backup;

/**
 * What to back up for one domain.
 */
public class BackupCond
{
	/**
	 * Each flag turns one kind of data on; all flags default to false.
	 */
	public String domain = "";
	public boolean bConfInfo;       //配置信息
	public boolean bEmail;          //邮件
	public boolean bAddressBook;    //地址簿
	public boolean bNetDisk;        //网络硬盘
}
