// Starts the stand-ins for the company's servers on 127.0.0.1 and points the app's settings at
// them: the ERP web service (ErpServer) and the FTP server, MockFtpServer's FakeFtpServer with
// the account the app logs in with and an in-memory /CSO folder.
package standin;

import com.zenrotro.mobiledispatch.shared.Statics;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import java.net.InetAddress;
import java.net.ServerSocket;

public class StandIns {
    public final FileSystem ftpFiles = new UnixFakeFileSystem();
    public final FakeFtpServer ftp;
    public final ErpServer erp;

    public StandIns() throws Exception {
        ftpFiles.add(new DirectoryEntry("/CSO/Signed"));
        ftp = new FakeFtpServer() {
            {
                serverSocketFactory = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            }
        };
        ftp.setFileSystem(ftpFiles);
        ftp.addUserAccount(new UserAccount("ftp_user", "FTP_PASSWORD", "/"));
        ftp.setServerControlPort(0);
        ftp.start();
        erp = new ErpServer(ftpFiles);

        Statics.WebServiceURL = erp.getURL();
        Statics.FTPHost = "127.0.0.1";
        Statics.FTPPort = ftp.getServerControlPort();
    }

    public void stop() {
        erp.stop();
        ftp.stop();
    }
}
