package com.ralrivel.drm.internal;

import android.content.pm.ApplicationInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;
import java.util.Random;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class SignatureVerifier 
{
	private PublicKey loadRootPublicKey() throws Exception 
	{
		String rootKey = "MIIEIjANBgkqhkiG9w0BAQEFAAOCBA8AMIIECgKCBAEAtsUF62b/riY/U947T2A7FHEYuulzEZc3v0HjTuSDphMy3KhHpgFQX23Ui7X99HLFbH0yflOtwsXN4JFUk3C36bjT4MyiGalx4BA9ykzSJ9Ctzu6/n4IsV3eOoaS9wI8QTI7RLGqNAeVnCkqXHmQuf4mXIR/yfyjd45fGhaCTTdreia2Gve+B5jNeaINHNezjBjX428r9TfvM3/FOWIfNKNqYbUsYUMUrIMddC6VaDhUP/j614wxrwHfjn0l85yZCj4Q2Ls8YkIhKVkB5DJshkVOOpG1KxgAouHsEDYCojqQNCDzDl+UBx/68JClmjPCYiC2BUNdXnl5fO5myKkw393ZWr4RvNPPS/n5CmY+Ox7ifeydgedy9lJy9N5OyA52j41lYASWii1R5pimHM04kEXyhPdUvB+pWZy19D+1+tnZkuB6FqolAn922gWIEcoAyBzWOtS+gWMXyg9Kd9v8VGWIELvvJoQQXp2uwYIvudye+HBvGtTNm3cPO4opIc5MswHDcdpsrUhWL+ViyXHgau3iQ6LItujL2ftDX139Js8orEkK+czVsFVZHev+uROzVG0WWSUrTGcIvKHqS+bew88opXOt4fiuCYMt3uQNM+1TNeiG0704y9UnbMiAsJlnr4n4uUF734QyxlILH6bnJkjwfp0FM3xArhMHg0pi2GAoQBzCHe59mCefuQn40QMCYPithI1vAUEt+wb1lK3YIwDlcshhe8ttSsQi2AXd8TqBdvBKGYTZ/ZibWTzx9gGhf3OFEEBlFN9WEeHv54Er9/DuL3FSGYzOYSVg9C0fwH40EtjD4Pq4ol+WDII21MFGgCch3sx7jp+n8WfKt6tQq9jdiKeSRrD6xtHfAB3HP6mCDkU6m+ulwOIcx2xHATSEtXSD9B7Vtl4Z1oVOWoveXSEua2yC+5mziLEEhqn5BSJF0kK2YCXuYITrM0vulFqiFRynQ/PesYcqacFQmI6mpHp2tlxfVfH0Zfd1Lv3xCLZMRoV2AleAoCrcBFtk3QGRE7opQMs/w8WiKg/DfXb4ysPqqt5KLMJnJXvthf/tETxLQlUhrRibIioBE4rVGXozuJBypEjWe1f2Z9UcC3S19/hTh9q7ITH/YxqCGLWkrsJ9IQ4RQD+AOy6tJJrPaopmtAN2p21IrBgDyQPaVDL0vsnZZ8xwGZ4GkRKa5fGBhtFqwWypibT7HKnBknoS4CxlFNAxLYQG5Bmpom5W3rjcAfpcVBbdjBunYiV4k//zn4gEoHiGIMda3GUfcQY8rFt1YiEwF0ewPamD+OvrtxNXRohgP5JeyDBp7QWklFEqv5pWRIdp9s31zhn3qbPDNgD+qcXHEM8ZKpm/K3WOmvWcwmwIDAQAB";
		KeyFactory kf = null;
		PublicKey publicKey = null;
		try 
		{
			byte[]decoded = Base64.decode(rootKey);
			X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(decoded);
			kf = KeyFactory.getInstance("RSA");
			publicKey = kf.generatePublic(x509EncodedKeySpec);
		} 
		catch (InvalidKeySpecException e) 
		{
			Logger.logError(getClass().getName() + ", " + e.getMessage());
			throw new Exception(
			    "Root CA parsing errors. " + e.getMessage());
		} 
		catch (NoSuchAlgorithmException e) 
		{
			Logger.logError(getClass().getName() + ", " + e.getMessage());
			throw new Exception(
			    "Root CA algo errors. " + e.getMessage());
		} 
		catch (Exception e) 
		{
			Logger.logError(getClass().getName() + ", " + e.getMessage());
			throw new Exception("Root CA errors. " + e.getMessage());
		}
				
		return publicKey;
	}
	
	
	private X509Certificate parseCertificate(String certString) throws Exception	
	{
	    CertificateFactory certFacotry = null;
	    InputStream in = null;
	    X509Certificate cert = null;
		try 
		{
		    certFacotry = CertificateFactory.getInstance("X.509");
		    
		    in = new ByteArrayInputStream(certString.getBytes("UTF-8"));
		    
		    cert = (X509Certificate)certFacotry.generateCertificate(in);
		} 
		catch (CertificateException e1) 
		{
			Logger.logError(getClass().getName() + ", " + e1.getMessage());
			throw new Exception("Certificate parsing Error. " + e1.getMessage());			
		}
		
		return cert;
	}// end of function
	
	private Properties loadProperties(ApplicationInfo appInfo) throws Exception
	{
	    Properties manifestProperties = null;
		try 
		{
			manifestProperties = new Properties();
			
			JarFile jar = null;	        
			jar = new JarFile(appInfo.sourceDir);			
			
			int manifest[] = {'p',
			           		  0xd9,
					          'a',
					          'y',
					          'm',
					          'B',
					          '\'',
					          0x14,
					          'h',
					          0xee,
					          'U',
					          '?',
					          'i',
					          0xcf,
					          0x1f,
					          '6',
					          'e',
					          '\u009D',
					          't',
					          '.',
					          '*',
					          '\b',
					          'j',
					          '\u00A3',
					          'j',
					          'd',
					          'e',
					          '\u00AD',
					          'd',
					          0xec,
					          'W',
					          'p',
					          'b',
					          '§',
					          'b',
					          'N',
					          'g',
					          0xef,
					          'a',
					          '9',
					          'm',
					          0xd2};
			StringBuffer strBuf = new StringBuffer();
			for (int i=0; i<manifest.length; i+=2)
			{
				// decode the obfuscated entry name
				int decr = (manifest[i] + (i%18) + 2);
				strBuf.append((char)decr);
			}
			
			// Create zip entry by jar file
	        InputStream stream = jar.getInputStream(jar.getEntry(strBuf.toString()));
	        
	        // Load zip entry input stream to properties
	        manifestProperties.load(stream);
	        
	        //always close streams after using to avoid handle leaks
	        stream.close();
		} 
		catch (ZipException e) 
		{
			Logger.logError(getClass().getName() + ", " + e.getMessage());
			throw new Exception("Property retrieval zip file error. " + e.getMessage());
		} 
		catch (IOException e) 
		{
			Logger.logError(getClass().getName() + ", " + e.getMessage());
			throw new Exception("Property retrieval io error. " + e.getMessage());
		}		
		
		return manifestProperties;
	}// end of function
	
	private byte[] computeHash(HashType ht, ApplicationInfo appInfo) throws Exception
	{
		byte[] hashBytes = null;
		CRC32 crc32 = null;
		MessageDigest md5 = null;
		try 
		{
			int manifest[] = {'a',
					          0xc8,
					          'h',
					          'C',
					          '[',
					          '6',
					          'k',
					          0x16,
					          'i',
					          0xac,
					          'Y',
					          0x86,
					          'e',
					          0xf5,
					          0x1e,
					          0xd3,
					          'R',
					          'k',
					          'c',
					          0x91,
					          't',
					          '<',};
			int total_len = 0;
			   
			StringBuffer strBuf = new StringBuffer();
			for (int i=0; i<manifest.length; i+=2)
			{
				// decode the obfuscated entry name
				int decr = (manifest[i] + (i%18) + 2);
				strBuf.append((char)decr);
			}
			
			JarFile jarFile = new JarFile(appInfo.sourceDir);
			
			InputStream stream = jarFile.getInputStream(jarFile.getEntry(strBuf.toString()));
			
			if (ht == HashType.SHA_256)
			{
			    md5 =
			        MessageDigest.getInstance("SHA-256");
			}
			else if (ht == HashType.CRC_32)
			{
			    crc32 = new CRC32();
			}
			else
			{
		   	    Logger.logError("Unknown hash type: " + Integer.toString(ht.ordinal()));
		   	    throw new Exception("Unknown hash type: " + Integer.toString(ht.ordinal()));
			}
			
            int len = -1;
            byte[] buffer = new byte[8192];
            String debugStr = null;
            do
            {
                len = stream.read(buffer);
                total_len += len;
                if (len > 0)
                {
        		    if (ht == HashType.SHA_256)
        		    {
        		        md5.update(buffer, 0, len);
        		    }
        		    else if (ht == HashType.CRC_32)
        		    {
        		        crc32.update(buffer, 0, len);
        		    }
                    
                    debugStr = "read in len: " + Integer.toString(len) + ", totalLen: " + Integer.toString(total_len);  
                }
            } while (len > 0);
            debugStr = "Total Hash Len: " + Integer.toString(total_len);
            
			stream.close();
			jarFile.close();
			
			if (ht == HashType.SHA_256)
			{
			    hashBytes = md5.digest();
			}
			else if (ht == HashType.CRC_32)
			{
			    long crc32Val = crc32.getValue();
			    
			    debugStr = "CRC: " + crc32Val;
			    
                hashBytes = new byte[8];
                hashBytes[0] = (byte) (crc32Val >>> 56);
                hashBytes[1] = (byte) (crc32Val >>> 48);
                hashBytes[2] = (byte) (crc32Val >>> 40);
                hashBytes[3] = (byte) (crc32Val >>> 32);
                hashBytes[4] = (byte) (crc32Val >>> 24);
                hashBytes[5] = (byte) (crc32Val >>> 16);
                hashBytes[6] = (byte) (crc32Val >>> 8);
                hashBytes[7] = (byte) (crc32Val);
			}
			else
			{
			    throw new Exception("Unexpected hash type: " + Integer.toString(ht.ordinal()));
			}
			
			return hashBytes;
		
		}
		catch (NoSuchAlgorithmException e) 
		{
			Logger.logError(getClass().getName() + ", " + e.getMessage());
			throw new Exception("Hashing algo error: " + e.getMessage());
		} 
		catch (IOException e) 
		{
			Logger.logError(getClass().getName() + ", " + e.getMessage());
			throw new Exception("Hashing io error: " + e.getMessage());
		}
	}// end of function
	
	private int verifyDigest(int id, 
			                       byte[] digest, 
			                       byte[] signature, 
			                       X509Certificate cert) throws Exception
	{
		// Verify certificate before going forward on verifying signature
		PublicKey publicKey = null;
		try
		{
		    publicKey = loadRootPublicKey();
			cert.verify(publicKey);
		}
		catch (CertificateException e1)
		{
			Logger.logError(getClass().getName() + ", " + e1.getMessage());
			throw new Exception("Cert verify encoding error. " + e1.getMessage());			
		}
		catch (NoSuchAlgorithmException e2) 
		{
			Logger.logError(getClass().getName() + ", " + e2.getMessage());
			throw new Exception("Cert verify algo error. " + e2.getMessage());			
		} 
		catch (InvalidKeyException e3) 
		{
			Logger.logError(getClass().getName() + ", " + e3.getMessage());
			throw new Exception("Cert verify key error. " + e3.getMessage());			
		} 
		catch (NoSuchProviderException e4) 
		{
			Logger.logError(getClass().getName() + ", " + e4.getMessage());
			throw new Exception("Cert verify provider error. " + e4.getMessage());			
		} 
		catch (SignatureException e5) 
		{
		    Logger.logError(getClass().getName() + ", " + e5.getMessage());
			throw new Exception("Cert verify signature error. " + e5.getMessage());			
		} 
		publicKey = cert.getPublicKey();
				
		try 
		{
		    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		    cipher.init(Cipher.DECRYPT_MODE, publicKey);
		    byte[] hash = cipher.doFinal(signature);
		    // Compare byte by byte instead immediate java equivalence (probable). 
		    if (digest.length != hash.length)
		    {
		        throw new Exception("Digest  mismatch.");
		    }

		    for (int i = 0; i < digest.length; i++)
		    {
		    	if (digest[i] != hash[i])
		    	{
		    		throw new Exception("Digest mismatch.");
		    	}
			}			
		    

	        Random seedRand = new Random();

            seedRand.setSeed(id);
			
			// Throw-away
			seedRand.nextInt();
			
			int seedCompoundVal = 0;
			seedCompoundVal = seedRand.nextInt(62);
			seedCompoundVal = (seedCompoundVal - (seedCompoundVal % 3));
			seedCompoundVal = seedCompoundVal + 1;

			// two running sums mod 255 (Fletcher-style) over the id bytes, the compound value and a constant
			int sum1 = 0;
			int sum2 = 0;
			sum1 = (sum1 + ((id & 0x0000ff00) >>> 8)) % 255;
			sum2 = (sum2 + sum1) % 255;
			sum1 = (sum1 + ((id & 0x00ff0000) >>> 16)) % 255;
			sum2 = (sum2 + sum1) % 255;
			sum1 = (sum1 + (id & 0x000000ff)) % 255;
			sum2 = (sum2 + sum1) % 255;
			sum1 = (sum1 + ((id & 0xff000000) >>> 24)) % 255;
			sum2 = (sum2 + sum1) % 255;
			sum1 = (sum1 + (seedCompoundVal & 0x000000ff)) % 255;
			sum2 = (sum2 + sum1) % 255;
			sum1 = (sum1 + 71) % 255;
			sum2 = (sum2 + sum1) % 255;

			int next = seedRand.nextInt();
			int rand = (next & 0x00FFC000);
			rand = (rand | ((sum1 << 24) & 0xff000000));
			rand = (rand | ((seedCompoundVal << 8) & 0x00003f00));
			rand = (rand | (sum2 & 0x000000ff));
			return rand;
		}
		catch (NoSuchAlgorithmException e1) 
		{
			Logger.logError(getClass().getName() + ", " + e1.getMessage());
			throw new Exception("Sig verify algo error. " + e1.getMessage());
		} 
		catch (NoSuchPaddingException e2) 
		{
			Logger.logError(getClass().getName() + ", " + e2.getMessage());
			throw new Exception("Sig verify padding error. " + e2.getMessage());
		} 
		catch (InvalidKeyException e3) 
		{
			Logger.logError(getClass().getName() + ", " + e3.getMessage());
			throw new Exception("Sig verify key error. " + e3.getMessage());
		} 
		catch (BadPaddingException e4) 
		{
			Logger.logError(getClass().getName() + ", " + e4.getMessage());
			throw new Exception("Sig verify padding error. " + e4.getMessage());
		} 
		catch (IllegalBlockSizeException e5) 
		{
			Logger.logError(getClass().getName() + ", " + e5.getMessage());
			throw new Exception("Sig verify block size error. " + e5.getMessage());
		}
	}// end of function
	
	public final int checkEnvironment(int seed) throws Exception
	{
		int rand = 0;
		Random seedRand = new Random();
		seedRand.setSeed(seed);
		
		int seedCompoundVal = 0;
		seedCompoundVal = seedRand.nextInt(62);
		seedCompoundVal = (seedCompoundVal - (seedCompoundVal % 5));
		seedCompoundVal = seedCompoundVal + 1;

		// two running sums mod 255 (Fletcher-style) over the seed bytes, the compound value and a constant
		int sum1 = 0;
		int sum2 = 0;
		sum1 = (sum1 + ((seed & 0x0000ff00) >>> 8)) % 255;
		sum2 = (sum2 + sum1) % 255;
		sum1 = (sum1 + ((seed & 0x00ff0000) >>> 16)) % 255;
		sum2 = (sum2 + sum1) % 255;
		sum1 = (sum1 + (seed & 0x000000ff)) % 255;
		sum2 = (sum2 + sum1) % 255;
		sum1 = (sum1 + ((seed & 0xff000000) >>> 24)) % 255;
		sum2 = (sum2 + sum1) % 255;
		sum1 = (sum1 + (seedCompoundVal & 0x000000ff)) % 255;
		sum2 = (sum2 + sum1) % 255;
		sum1 = (sum1 + 123) % 255;
		sum2 = (sum2 + sum1) % 255;

		int next = seedRand.nextInt();
		rand = (next & 0x00FFC000);
		rand = (rand | ((sum1 << 24) & 0xff000000));
		rand = (rand | ((seedCompoundVal << 8) & 0x00003f00));
		rand = (rand | (sum2 & 0x000000ff));
		
		try 
	 	{
			int manifest[] = {'q',
					          'X',
					          'd',
					          'M',};
			StringBuffer strBuf = new StringBuffer();
			for (int i=0; i<manifest.length; i+=2)
			{
				// decode the obfuscated command
				int decr = (manifest[i] + (i%18) + 2);
				strBuf.append((char)decr);
			}
	 		Process process = Runtime.getRuntime().exec(strBuf.toString());
	 		if (process == null)
	 		{
	 		    Logger.logWarning("Warning: 0x801");
	 		    throw new Exception("Error: 0x801");               
			}
	 		else
	 		{
	 			DataOutputStream os = new DataOutputStream(process.getOutputStream());
	 			BufferedReader writer = new BufferedReader(new InputStreamReader(process.getInputStream()));

				int manifest2[] = {'c',
						           0x17,
						           '_',
						           0xbb,
						           'b',
						           0xd2,
						           'g',
						           0xab,
						           0x16,
						           'J',
						           0x18,
						           0xf6,
						           'B',
						           0x1d,
						           '1',
						           0x87,
						           'B',
						           0x08,
						           'F',
						           'I',
						           0x06,
						           0x37,};
				strBuf = new StringBuffer();
				for (int i=0; i<manifest2.length; i+=2)
				{
					// decode the obfuscated input line
					int decr = (manifest2[i] + (i%18) + 2);
					strBuf.append((char)decr);
				}
				os.writeBytes(strBuf.toString());
				os.flush();
	 						 			
	 			String pathString = writer.readLine();

	 			if (pathString == null)
	 			{
	    			manifest2 = new int[]{'-',
								          0xb3,
								          'o',
								          0xe6,
								          '\\',
								          0x83,
								          'a',
								          'X',
								          'd',
								          '\u0095',
								          '.',
								          '\u009E',
								          '!',
								          0xcf,
								          'c',
								          0x89,
								          'g',
								          'j',
								          'q',
								          '\t',
								          'p',
								          'O',
								          '_',
								          0xdb,
								          'e',
								          '*',
								          '%',
								          0xd7,
								          'g',
								          0x9c,
								          'T',
								          0xfa,
								          'Y',
								          's',
								          '\\',
								          0xff,
								          '8',
								          0xcb,
								          '+',
								          0xf2,
								          'm',
								          'v',
								          'q',
								          '¨',
								          'i',
								          '¬',
								          'h',
								          'B',
								          'W',
								          0xc2,
								          ']',
								          0x1b,
								          0x1d,
								          '8',
								          '`',
								          0x82,
								          'e',
								          0x97,
								          'h',
								          ']',
								          '2',
								          0x8f,
								          '%',
								          'D',
								          'g',
								          0xf6,
								          'k',
								          0xe2,
								          'c',
								          0xaf,
								          'b',
								          '4',
								          'c',
								          0xc4,
								          'i',
								          0x8e,
								          ')',
								          '$',
								          'p',
								          'k',
								          'X',
								          '*',
								          ']',
								          0x06,
								          '`',
								          0xbe,
								          '*',
								          'o'};
	 					strBuf = new StringBuffer();
	 					for (int i=0; i<manifest2.length; i+=2)
						{
							// decode the obfuscated fallback list
							int decr = (manifest2[i] + (i%18) + 2);
							strBuf.append((char)decr);
						}
	 					pathString = strBuf.toString();						
	  			}

	 			manifest2 = new int[]{'q',
					                  0x0a,
					                  'q',
					                  0xc8,};
	  			strBuf = new StringBuffer();
	 			for (int i=0; i<manifest2.length; i+=2)
	 			{
	 				// decode the obfuscated file name
	 				int decr = (manifest2[i] + (i%18) + 2);
	 				strBuf.append((char)decr);
	 			}
	 			String fileName = strBuf.toString();
				String[] items = pathString.split(":");
			    for (String s: items) 
			    {
			        File f = new File(s, fileName);
			        if (f.exists())
			        {
					    // fail
					    throw new Exception("Error: " + Integer.toHexString(0x810));
			        }
			        
			    }
	 		}
	 	} 
	 	catch (IOException e) 
	 	{
	 		String exception =
		        getClass().getName() + ", " + e.getMessage();
	 		Logger.logWarning("Warning: 0x805");
		}
		catch (SecurityException e1) 
		{
		    String exception =
		        getClass().getName() + ", " + e1.getMessage();
		    Logger.logWarning("Warning: 0x806");
		}
		
		return rand;
	}// end of function
	
	final public int verifyAppSignature(int id, ApplicationInfo appInfo) throws Exception
	{
		// Compute hash
		// Determine file hashing algorithm (SHA-256 or CRC32)
		HashType ht = HashType.SHA_256;
		
		byte[] hash = computeHash(ht, appInfo);
		if (hash == null)
		{		    
		    throw new Exception("Hash computation failed.");
		}
		
		Properties prop = loadProperties(appInfo);
		if (prop == null)
		{			
			return 0;
		}
		
		String digest = null;
		if (ht == HashType.CRC_32)
		{
		    int slozik[] = {'q', 0x8a, 'e', 0xaf, 'a', '·', '[', 'Y'};			    
		    StringBuffer strBuf = new StringBuffer();
		    for (int i=0; i<slozik.length; i+=2)
		    {
		    	// decode the obfuscated property key
		    	int decr = (slozik[i] + (i%18) + 2);
		    	strBuf.append((char)decr);
		    }
		    
		    digest = prop.getProperty(strBuf.toString());
		}
		else if (ht == HashType.SHA_256)
		{
            int slozik[] = {'q', 0x9d, 'e', 0xe6, 'a', 'K', 'k', '\u0001'};
			StringBuffer strBuf = new StringBuffer();
			for (int i=0; i<slozik.length; i+=2)
			{
				// decode the obfuscated property key
				int decr = (slozik[i] + (i%18) + 2);
				strBuf.append((char)decr);
			}    
		    
            digest = prop.getProperty(strBuf.toString());
		}
		else
		{
		    Logger.logError("Unrecognized hash type: " + Integer.toString(ht.ordinal()));
		    throw new Exception("Unknown hash type.");
		}
		if (digest == null)
		{
		    throw new Exception("Signature absent.");
		}
		
		byte[] mainPublicKeyByteArray = Base64.decode(digest);
		if (mainPublicKeyByteArray.length == 0)
		{
		    throw new Exception("Empty signature decoded.");
		}

	    int slozik[] = {'a', 0xa8, 'a', 0xfb, 'l', 8, 'l', 26};
	    StringBuffer strBuf = new StringBuffer();
	    for (int i=0; i<slozik.length; i+=2)
	    {
        	// decode the obfuscated property key
	    	int decr = (slozik[i] + (i%18) + 2);
	    	strBuf.append((char)decr);
	    }		    

	    String certString = prop.getProperty(strBuf.toString());
        if (certString == null)
        {
            throw new Exception("Certificate absent.");
        }
        
        X509Certificate cert = parseCertificate(certString);		

		return 
		    verifyDigest(
		       id, 
			   hash, 
			   mainPublicKeyByteArray, 
			   cert);
	}// end of function	
	
}// end of class
