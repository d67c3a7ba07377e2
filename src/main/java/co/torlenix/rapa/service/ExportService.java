/*
 * Writes CSV reports of tracked files, either from stored Arquivo rows paged out of ArquivoService
 * or by walking the directories DiretorioService returns and deriving each file's status from the
 * subfolder it lies in. The two @Async methods write to a caller-chosen file and drive a JFXDialog
 * on the JavaFX thread through Platform.runLater. That dialog opens without its button and overlay
 * close, and at the end it either shows a completion text or closes and is replaced by an error
 * dialog. The two synchronous overloads take a status-code list and a time window, write to a new
 * temp file and return it. All four write ISO-8859-1 text, semicolon-separated, with a header row.
 */
package co.torlenix.rapa.service;

import co.torlenix.rapa.ViewManager;
import co.torlenix.rapa.exception.TarefaInterrompidaException;
import co.torlenix.rapa.model.Arquivo;
import co.torlenix.rapa.model.ArquivoService;
import co.torlenix.rapa.model.Diretorio;
import co.torlenix.rapa.model.DiretorioService;
import co.torlenix.rapa.model.Status;

import com.jfoenix.controls.JFXDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.scene.control.Label;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class ExportService {

	private final Logger logger = LoggerFactory.getLogger(ExportService.class);
	private final ArquivoService arquivoService;
	private final DiretorioService diretorioService;
	private final ViewManager viewManager;
	/**
	 * Name of the subfolder, under each watched directory, whose files are reported as ENVIADO;
	 * the three names after it map to NAO_IDENTIFICADO, DESCOMPACTADO and LIMITE_EXCEDIDO the same
	 * way.
	 */
	private final String nomePastaSucesso;
	private final String nomePastaErro;
	private final String nomePastaDescompactado;
	private final String nomePastaLimiteExcedido;

	@Autowired
	public ExportService(ArquivoService arquivoService, DiretorioService diretorioService, ViewManager viewManager,
						 @Value("${rapa.nome-pasta-sucesso}") String nomePastaSucesso,
						 @Value("${rapa.nome-pasta-erro}") String nomePastaErro,
						 @Value("${rapa.nome-pasta-descompactado}") String nomePastaDescompactado,
						 @Value("${rapa.nome-pasta-limite-excedido}") String nomePastaLimiteExcedido) {

		this.arquivoService = arquivoService;
		this.diretorioService = diretorioService;
		this.viewManager = viewManager;
		this.nomePastaSucesso = nomePastaSucesso;
		this.nomePastaErro = nomePastaErro;
		this.nomePastaDescompactado = nomePastaDescompactado;
		this.nomePastaLimiteExcedido = nomePastaLimiteExcedido;
	}

	@Async
	public void exportDb(File csv, String path, Status status) {
		logger.info("Exportando relatório... Filtro -> Path: {}, Status: {}", path, status);
		// Created before the try so both catch blocks can close it.
		JFXDialog dialog = new JFXDialog();
		// Resources close in reverse order, printer then writer, which flushes the CSV; an
		// IOException while opening the file, such as a bad path, lands in the first catch.
		try (var writer = new FileWriter(csv, StandardCharsets.ISO_8859_1);
			 var printer = new CSVPrinter(writer, CSVFormat.EXCEL.builder()
					 .setDelimiter(';')
					 .setHeader("Arquivo", "Status", "Data de modificação", "Data de envio", "Processo")
					 .build())) {

				// Day first and a 24-hour clock, in the machine's default zone and locale.
				DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")
					.withLocale(Locale.getDefault())
					.withZone(ZoneId.systemDefault());

			Platform.runLater(() -> {
				viewManager.mostraDialogMainView(dialog,"Exportação", "Exportando relatório...");
				// The button is hidden and overlay close disabled so the user cannot dismiss the
				// dialog while rows are still being written.
				dialog.lookup("JFXButton").setVisible(false);
				dialog.setOverlayClose(false);
			});
			// Read once, before paging, and passed with every page so all pages are queried
			// against the same bound.
			var maxId = arquivoService.buscaMaxId();
			Page<Arquivo> arquivos;
			// Pages of 1000 rows start at page 0, and page.next() advances to the following page.
			// The loop ends when the returned page reports no next page, so an empty first page
			// still runs the body once and writes only the header.
			Pageable page = PageRequest.of(0, 1000);
			do {
				// Checked once per page; the exception is unchecked and falls into the generic
				// catch, which closes the dialog and shows the unexpected-error message.
				if (Thread.currentThread().isInterrupted()) {
					logger.info("Exportação do relatório interrompida");
					throw new TarefaInterrompidaException();
				}
				arquivos = arquivoService.buscaArquivosExportacao(path, status, maxId, page);
				for (var arquivo : arquivos.getContent()) {
					// Status is stored as a code and rendered through Status.of; a null send date
					// leaves that column empty.
					printer.printRecord(arquivo.getPath(), Status.of(arquivo.getStatus()).toString(),
							dateFormatter.format(arquivo.getUltimaModificacao()),
							arquivo.getDataEnvio() != null ? dateFormatter.format(arquivo.getDataEnvio()) : null,
							arquivo.getProcesso());
				}
				page = page.next();
			} while(arquivos.hasNext());

			// The label is found by CSS selector inside the dialog body and its text replaced; the
			// button and overlay close are restored so the user can now dismiss the dialog.
			Platform.runLater(() -> {
				((Label) dialog.lookup(".jfx-layout-body Label")).textProperty().setValue("Exportação do relatório concluída!");
				dialog.lookup("JFXButton").visibleProperty().setValue(true);
				dialog.setOverlayClose(true);
			});
			logger.info("Relatório exportado.");
		} catch (IOException e) {
			// File errors get a message pointing at the path and log only that path; any other
			// exception, an interruption included, is logged with its stack trace and gets the
			// support message below.
			logger.error("Erro ao exportar csv {}", csv.getAbsolutePath());
			Platform.runLater(() -> {
				dialog.close();
				viewManager.mostraDialogMainView("Ops!", "Ocorreu um erro ao exportar o relatório. Por favor, verifique o caminho do arquivo.");
			});
		} catch (Exception e) {
			logger.error("Erro ao exportar csv", e);
			Platform.runLater(() -> {
				dialog.close();
				viewManager.mostraDialogMainView("Ops!", "Ocorreu um erro inesperado ao exportar o relatório. Por favor, clique em \"Ajuda -> Enviar relatório de erros\" e entre em contato com o suporte.");
			});
		}
	}

	/**
	 * This is the synchronous variant with no dialog. The temp file is returned to the caller, who
	 * must delete it; errors propagate, and the temp file is deleted then.
	 */
	public File exportDb(List<Integer> statusList, LocalDateTime inicio, LocalDateTime fim) throws IOException {
		// Created in the system temp directory with prefix rel and suffix .csv before anything is
		// written, so the catch below always has a file to delete.
		var csv = File.createTempFile("rel", ".csv");
		try (var writer = new FileWriter(csv, StandardCharsets.ISO_8859_1);
			 var printer = new CSVPrinter(writer, CSVFormat.EXCEL.builder()
					 .setDelimiter(';')
					 .setHeader("Arquivo", "Status", "Data de modificação", "Data de envio", "Processo")
					 .build())) {

			DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")
					.withLocale(Locale.getDefault())
					.withZone(ZoneId.systemDefault());

			Page<Arquivo> arquivos;
			Pageable page = PageRequest.of(0, 1000);
			do {
				if (Thread.currentThread().isInterrupted()) {
					logger.info("Exportação do relatório interrompida");
					throw new TarefaInterrompidaException();
				}
				// Same paging and interruption check as the asynchronous variant, but filtered by
				// status codes and a time window, with no max id bound.
				arquivos = arquivoService.buscaArquivosExportacao(statusList, inicio, fim, page);
				for (var arquivo : arquivos.getContent()) {
					printer.printRecord(arquivo.getPath(), Status.of(arquivo.getStatus()).toString(),
							dateFormatter.format(arquivo.getUltimaModificacao()),
							arquivo.getDataEnvio() != null ? dateFormatter.format(arquivo.getDataEnvio()) : null,
							arquivo.getProcesso());
				}
				page = page.next();
			} while(arquivos.hasNext());
		} catch (IOException | RuntimeException e) {
			// The caller gets no file on failure, so the temp file is removed here.
			Files.deleteIfExists(csv.toPath());
			throw e;
		}
		return csv;
	}

	@Async
	public void exportFs(File csv) {
		logger.info("Exportando relatório...");
		JFXDialog dialog = new JFXDialog();
		try (var writer = new FileWriter(csv, StandardCharsets.ISO_8859_1);
			 var printer = new CSVPrinter(writer, CSVFormat.EXCEL.builder()
					 .setDelimiter(';')
					 .setHeader("Arquivo", "Status", "Data de envio")
					 .build())) {

			// The zone is required to format the Instant of a file's modified time; a formatter
			// without one cannot turn an instant into day and hour fields.
			DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")
					.withLocale(Locale.getDefault())
					.withZone(ZoneId.systemDefault());

			Platform.runLater(() -> {
				viewManager.mostraDialogMainView(dialog,"Exportação", "Exportando relatório...");
				dialog.lookup("JFXButton").setVisible(false);
				dialog.setOverlayClose(false);
			});

			// Each directory is walked whole, status subfolders included, so every regular file
			// under the root becomes one row. Symbolic links are not followed, since no
			// FOLLOW_LINKS option is given.
			for (var diretorio : diretorioService.findAll()) {
				Path raiz = Path.of(diretorio.getPath());
				// Status folders are resolved against this root, so they match only files of the
				// same watched directory.
				Path diretorioSucesso = raiz.resolve(nomePastaSucesso);
				Path diretorioErro = raiz.resolve(nomePastaErro);
				Path diretorioDescompactado = raiz.resolve(nomePastaDescompactado);
				Path diretorioLimiteExcedido = raiz.resolve(nomePastaLimiteExcedido);
				// Only InvalidPathException is caught per directory, letting the loop go on to the
				// next one. An IOException from the walk, such as an unreadable file reported by
				// the default visitFileFailed, ends the whole export in the outer catch.
				try {
					Files.walkFileTree(raiz, new SimpleFileVisitor<>() {
						@Override
						public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
							// The third column holds the file's last-modified time.
							printer.printRecord(file, getStatusFromPath(file, diretorioSucesso, diretorioErro, diretorioDescompactado, diretorioLimiteExcedido).toString(),
									dateFormatter.format(attrs.lastModifiedTime().toInstant()));

							return FileVisitResult.CONTINUE;
						}
					});
				} catch (InvalidPathException e) {
					logger.error(String.format("Falha ao listar diretório '%s' para o relatório", diretorio.getPath()), e);
				}
			}

			Platform.runLater(() -> {
				((Label) dialog.lookup(".jfx-layout-body Label")).textProperty().setValue("Exportação do relatório concluída!");
				dialog.lookup("JFXButton").visibleProperty().setValue(true);
				dialog.setOverlayClose(true);
			});
			logger.info("Relatório exportado.");
		} catch (IOException e) {
			logger.error("Erro ao exportar csv {}", csv.getAbsolutePath());
			Platform.runLater(() -> {
				dialog.close();
				viewManager.mostraDialogMainView("Ops!", "Ocorreu um erro ao exportar o relatório. Por favor, verifique o caminho do arquivo.");
			});
		} catch (Exception e) {
			logger.error("Erro ao exportar csv", e);
			Platform.runLater(() -> {
				dialog.close();
				viewManager.mostraDialogMainView("Ops!", "Ocorreu um erro inesperado ao exportar o relatório. Por favor, clique em \"Ajuda -> Enviar relatório de erros\" e entre em contato com o suporte.");
			});
		}
	}

	public File exportFs(List<Integer> statusList, LocalDateTime inicio, LocalDateTime fim) throws IOException {
			// A temp file as in the synchronous exportDb; the caller owns it and must delete it.
			var csv = File.createTempFile("rel", ".csv");
			try (var writer = new FileWriter(csv, StandardCharsets.ISO_8859_1);
				 var printer = new CSVPrinter(writer, CSVFormat.EXCEL.builder()
				 .setDelimiter(';')
				 .setHeader("Arquivo", "Status", "Data de envio")
				 .build())) {

			DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")
					.withLocale(Locale.getDefault())
					.withZone(ZoneId.systemDefault());

			for (var diretorio : diretorioService.findAll()) {
				Path raiz = Path.of(diretorio.getPath());
				Path diretorioSucesso = raiz.resolve(nomePastaSucesso);
				Path diretorioErro = raiz.resolve(nomePastaErro);
				Path diretorioDescompactado = raiz.resolve(nomePastaDescompactado);
				Path diretorioLimiteExcedido = raiz.resolve(nomePastaLimiteExcedido);
				try {
					Files.walkFileTree(raiz, new SimpleFileVisitor<>() {
						@Override
						public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
							// Both bounds are inclusive: a file is skipped only when modified
							// strictly before inicio or strictly after fim, with the LocalDateTime
							// bounds taken in the system zone. With inicio 08:00 and fim 18:00 on
							// the same day, a file modified at 18:00:00 is kept and one at
							// 18:00:01 is not.
							if (attrs.lastModifiedTime().toInstant().isBefore(inicio.atZone(ZoneId.systemDefault()).toInstant())
							|| attrs.lastModifiedTime().toInstant().isAfter(fim.atZone(ZoneId.systemDefault()).toInstant()))
								return FileVisitResult.CONTINUE;
							var status = getStatusFromPath(file, diretorioSucesso, diretorioErro, diretorioDescompactado, diretorioLimiteExcedido);
							// statusList holds numeric codes, so the derived Status is compared
							// through getCodigo; an empty list skips every file and leaves only
							// the header.
							if (!statusList.contains(status.getCodigo()))
								return FileVisitResult.CONTINUE;
							// The Status object itself is passed, and CSVPrinter writes its
							// toString, the same text the asynchronous variant prints.
							printer.printRecord(file, status,
									dateFormatter.format(attrs.lastModifiedTime().toInstant()));
							return FileVisitResult.CONTINUE;
						}
					});
				} catch (InvalidPathException e) {
					logger.error(String.format("Falha ao listar diretório '%s' para o relatório", diretorio.getPath()), e);
				}
			}
		} catch (IOException | RuntimeException e) {
			// The caller gets no file on failure, so the temp file is removed here.
			Files.deleteIfExists(csv.toPath());
			throw e;
		}
		return csv;
	}

	/**
	 * Checks the folders in a fixed order and returns the first whose path is a prefix of the
	 * file's path; a file under none of them, such as one directly in the root, is A_ENVIAR.
	 * Path.startsWith compares whole name elements, so with a success folder named ok,
	 * root/ok/a.xml matches but root/ok2/a.xml does not.
	 */
	private Status getStatusFromPath(Path file, Path diretorioSucesso, Path diretorioErro, Path diretorioDescompactado, Path diretorioLimiteExcedido) {
		Status status;
		if (file.startsWith(diretorioSucesso))
			status = Status.ENVIADO;
		else if (file.startsWith(diretorioErro))
			status = Status.NAO_IDENTIFICADO;
		else if (file.startsWith(diretorioDescompactado))
			status = Status.DESCOMPACTADO;
		else if (file.startsWith(diretorioLimiteExcedido))
			status = Status.LIMITE_EXCEDIDO;
		else
			status = Status.A_ENVIAR;
		return status;
	}
}
